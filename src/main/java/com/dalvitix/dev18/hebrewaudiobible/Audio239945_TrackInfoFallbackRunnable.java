/*
 * Shows a track's own title and description as its info when its tags can't be read. It closes
 * dialog 3, resets the outer activity's track fields and blanks artist, album, year and stream
 * text, then shows dialog 2 and logs an asset-descriptor error event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239945_TrackInfoFallbackRunnable implements Runnable {

	final Audio239945 outer;
	final AudioItem item;

	Audio239945_TrackInfoFallbackRunnable(Audio239945 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.prepareTrackInfoDialog();

		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);

		// record track info
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
