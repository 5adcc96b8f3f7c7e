/*
 * Fills the track-info fields from fetched metadata and shows the dialog. The title and
 * description always come from the item, while artist, album and year come from the metadata or
 * become empty strings when it is null. It then updates the views and logs the event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback
	{
	final Audio239194 audio;
	final AudioItem item;

	TrackInfoMetadataCallback(Audio239194 audio, AudioItem item)
		{
		this.audio = audio;
		this.item = item;
		}

	// MetadataCallback
	@Override
	public final void onMetadata(TrackMetadata metadata)
		{
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null metadata object still opens the dialog, with only the title and description
		// filled in.
		if (metadata != null)
			{
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
			}
		else
			{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshNowPlayingViews();
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}
