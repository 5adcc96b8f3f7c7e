/*
 * Shows track info built from one item's title and description, with the other track fields of its
 * Audio239186 blanked, then shows dialog 2 and logs the AssetFileDescriptor error event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239186_TrackInfoFallbackRunnable implements Runnable {
	final Audio239186 outer;
	final AudioItem item;

	Audio239186_TrackInfoFallbackRunnable(Audio239186 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.refreshTrackInfoViews();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo =  true;
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
