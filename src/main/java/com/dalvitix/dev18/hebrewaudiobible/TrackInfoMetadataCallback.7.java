/*
 * Fills the track-info fields of Audio239891 and shows its dialog once metadata arrives, taking
 * title and description from the item and artist, album and year from the metadata.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback
{
	TrackInfoMetadataCallback(Audio239891 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// Remove loading dialog
		audio.removeDialog(3);
		audio.dismissTrackInfoLoading();

		// Set track info
		audio.trackInfoTitle = item.title;
		// A null metadata result still shows the dialog, with empty artist, album and year.
		if (metadata != null)
		{
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else
		{
			// No metadata
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Update UI
		audio.updateTrackInfoViews();

		// Show
		audio.showingTrackInfo = true;
		audio.clearTrackInfoState();
		audio.showDialog(2);

		// Log
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
	Audio239891 audio;
	AudioItem item;
}
