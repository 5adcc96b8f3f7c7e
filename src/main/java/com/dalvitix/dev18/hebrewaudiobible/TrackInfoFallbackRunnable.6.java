package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio239950 audio; 
	final AudioItem item;
	TrackInfoFallbackRunnable(Audio239950 houseStudy, AudioItem item){
		this.audio = houseStudy;
		this.item = item;
	}
	@Override
	public final void run() {
		// Same fields as the metadata path, but artist, album and year are always blank.
		audio.removeDialog(3);
		audio.resetTrackInfoState();
		audio.hideTrackInfoViews();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// The label tells this fallback apart from the MediaMetadata path.
		Analytics.logEvent(
				"Audio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
