/*
 * Shows track info for one item without any metadata. It closes dialog 3, fills the activity's
 * track fields from the item alone, then opens dialog 2.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239940_TrackInfoFallbackRunnable implements Runnable {
    final Audio239940 activity;
    final AudioItem item;

    Audio239940_TrackInfoFallbackRunnable(Audio239940 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no metadata: every field except title and description is blanked. Here
        // refreshTrackInfoViews runs before showingTrackInfo is set.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.refreshTrackInfoViews();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // This runs only after every field is assigned, so it sees this item's title and
        // description together with the blanked fields.
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
