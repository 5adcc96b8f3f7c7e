/*
 * Fills the owning activity's track info fields from the item alone, taking its title and
 * description and emptying the remaining four, then shows dialog 2 and logs the
 * AssetFileDescriptor error label.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239193_TrackInfoFallbackRunnable implements Runnable {
	final AudioItem item;
    final Audio239193 activity;

    Audio239193_TrackInfoFallbackRunnable(Audio239193 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // The views are refreshed here, before the new field values are set and applied.
        activity.refreshTrackInfoViews();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
