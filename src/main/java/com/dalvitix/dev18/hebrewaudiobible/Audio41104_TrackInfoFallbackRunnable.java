/*
 * Fallback used when an item's metadata cannot be read: opens the track info dialog with only the
 * item's title and description, blanks the remaining fields, and logs the event under an error
 * label.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41104_TrackInfoFallbackRunnable implements Runnable {
	final Audio41104 audio;
	final AudioItem item;
	Audio41104_TrackInfoFallbackRunnable(Audio41104 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		//Dismiss the loading... dialog
		audio.removeDialog(3);
		//Populate the trackInfo with this item's metadata
		audio.resetTrackInfoViews();
		audio.updateTrackInfoLayout();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// All six fields are assigned before the views are applied.
		audio.applyTrackInfoViews();
		//Show the track info dialog
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
