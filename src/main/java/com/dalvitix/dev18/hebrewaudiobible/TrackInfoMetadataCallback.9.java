/*
 * Fills the track-info fields of Audio239937 from the loaded track metadata and the item's title
 * and description, then applies them and shows the track-info dialog.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback
{
	final Audio239937 owner;
	final AudioItem item;

	TrackInfoMetadataCallback(Audio239937 audio, AudioItem item)
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null metadata result still shows the dialog, with artist, album and year set to empty
		// strings instead of keeping earlier values.
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		// Display updatable dialog of audio metadata
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoViews();
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
