/*
 * Runs when the item's metadata cannot be read. It fills the activity's track info with only the
 * item's title and description, marks track info as showing, opens dialog 2 and logs the fallback.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239910_TrackInfoFallbackRunnable implements Runnable {
	Audio239910_TrackInfoFallbackRunnable(final Audio239910 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.refreshTrackInfoViews();
		audio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so values from an earlier track don't
		// appear.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

    final Audio239910 audio;
    final AudioItem item;
}
