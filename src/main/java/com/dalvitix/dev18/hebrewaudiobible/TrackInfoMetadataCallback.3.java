/*
 * Receives a track's metadata, fills the activity's track-info fields from it and from the item,
 * then requests lyrics, shows dialog 2 and logs the event; sendProgress runs only after the fields
 * are set.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback
{
	final Audio239188 activity;
	final AudioItem item;

	TrackInfoMetadataCallback(Audio239188 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata)
	{
		activity.removeDialog(3);
		activity.stopLoadResourcesTask();
		activity.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings, the same as the error
		// path.
		if (metadata!=null)
		{
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.requestLyrics();
		activity.showingTrackInfo = true;
		activity.sendProgress();
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
