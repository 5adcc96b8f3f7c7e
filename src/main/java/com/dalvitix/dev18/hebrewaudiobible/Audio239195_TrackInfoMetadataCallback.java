/*
 * Shows the track info dialog once metadata loading finishes, taking title and description from
 * the item and artist, album and year from the metadata when it is present, then applies the
 * fields, refreshes the views and opens dialog 2.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239195_TrackInfoMetadataCallback
	implements MetadataCallback
{

	final Audio239195 activity;
	final AudioItem item;

	Audio239195_TrackInfoMetadataCallback(Audio239195 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
			activity.removeDialog(3);
	        activity.clearTrackInfo();
			activity.trackInfoTitle = item.title;
			// A null result leaves artist, album and year as empty strings instead of failing.
			if (metadata != null)
			{
				activity.trackInfoArtist = metadata.artist;
				activity.trackInfoAlbum = metadata.album;
				activity.trackInfoYear = metadata.year;
			} else
			{
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.applyTrackInfo();
			activity.showingTrackInfo = true;
			activity.refreshTrackInfoViews();
			activity.showDialog(2);
			Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
		
	}
	
}
