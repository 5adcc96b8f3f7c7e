/*
 * Runs when a track's metadata arrives: it closes the progress dialog, fills the activity's
 * track-info fields from the metadata and the item, then shows the info dialog and logs the event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback {

	final Audio239948 audio;
	final AudioItem item;

	TrackInfoMetadataCallback(final Audio239948 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.stopTrackInfoProgressDialog();
		audio.trackInfoTitle = item.title;
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			// Without metadata, artist, album and year are blanked, so values from a previously
			// shown track do not linger.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setAndSaveVisitAudio();
		audio.showingTrackInfo = true;

		audio.setTrackInfoDialogMessage();
		
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
