/*
 * Opens dialog 2 for one track when no metadata is available, filling only title and description
 * from the item. The event is logged under the error label.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239200_TrackInfoFallbackRunnable implements Runnable {
	final Audio239200 activity;
	final AudioItem track;
	
	Audio239200_TrackInfoFallbackRunnable(Audio239200 audio, AudioItem item) {
		this.activity = audio;
		this.track = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();		
		// Here views are refreshed before the fields are filled, while the metadata callback
		// refreshes after applyTrackInfo.
		activity.refreshTrackInfoViews();
		activity.trackTitle = track.title;
		activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = this.track.description;
	    activity.applyTrackInfo();
	    activity.showingTrackInfo = true;
	    activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
