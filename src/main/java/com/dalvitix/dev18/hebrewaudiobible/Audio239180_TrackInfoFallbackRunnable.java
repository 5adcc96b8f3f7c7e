/*
 * Shows track info for one item from its title and description alone, blanking the other
 * track-info fields of its Audio239180, then shows dialog 2 and logs the AssetFileDescriptor error
 * event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239180_TrackInfoFallbackRunnable implements Runnable{
	final Audio239180 outer;
	final AudioItem item;
	Audio239180_TrackInfoFallbackRunnable(Audio239180 outer, AudioItem item) {
		
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.refreshTrackInfoViews();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
