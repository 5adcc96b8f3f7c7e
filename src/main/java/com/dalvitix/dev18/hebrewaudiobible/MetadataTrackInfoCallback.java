/*
 * Fills the activity's track-info fields from a TrackMetadata result and the item, then shows the
 * track-info dialog and logs the event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class MetadataTrackInfoCallback implements MetadataCallback
{

	final Audio239181 activity;
	final AudioItem item;

	MetadataTrackInfoCallback(Audio239181 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded( TrackMetadata result )
	{
		// dialog 3: preparing track info
		activity.removeDialog(3);

		activity.clearTrackInfo();

		// Title and description always come from the item; only artist, album and year come from
		// the metadata.
		activity.trackInfoTitle = item.title;
		if (result != null)
		{
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		}
		else
		{
			// A null result leaves these three fields as empty strings.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}	
		activity.trackInfoShoutcast = "";	
		activity.trackInfoDescription = item.description;

		activity.applyTrackInfo();
		activity.showingTrackInfo = true;

		// The views are refreshed before dialog 2 is shown.
		activity.refreshTrackInfoViews();

		// dialog 2: track info
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
