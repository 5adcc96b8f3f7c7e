package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio239948 audio;
	final AudioItem item;

	TrackInfoErrorRunnable(final Audio239948 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopTrackInfoProgressDialog();
		audio.setTrackInfoDialogMessage();

		// Blanks every field except title and description so nothing from an earlier track is
		// shown.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setAndSaveVisitAudio();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
