/*
 * Shows the track info dialog for an item when its metadata cannot be read: the progress dialog is
 * removed, title and description come from the item, every other field is set empty, and the event
 * is logged under an error label.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41099_TrackInfoFallbackRunnable implements Runnable {

	Audio41099_TrackInfoFallbackRunnable(Audio41099 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio41099.DIALOG_GETTING_TRACK_INFO_ID);
		audio.clearTrackInfo();
		audio.refreshTrackInfoViews();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio41099.DIALOG_TRACK_INFO_ID);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Audio41099 audio;
	final AudioItem item;
}
