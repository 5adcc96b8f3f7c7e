/*
 * Shows a track's own title and description as its info when its tags can't be read. It closes
 * dialog 3, clears the outer activity's fields and blanks artist, album, year and stream text,
 * then shows dialog 2 and logs an asset-descriptor error event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239947_TrackInfoFallbackRunnable implements Runnable {
	final Audio239947 outer;
	final AudioItem item;
	
	Audio239947_TrackInfoFallbackRunnable(Audio239947 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
