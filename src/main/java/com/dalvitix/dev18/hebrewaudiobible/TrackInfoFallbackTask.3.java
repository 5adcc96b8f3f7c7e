package com.dalvitix.dev18.hebrewaudiobible;

/**
 * A Runnable that shows the track info with track title and description
 * but no other info.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Audio239952 activity;
    final AudioItem item;

    TrackInfoFallbackTask(Audio239952 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3: fetching track info
        activity.removeDialog(3);

        activity.clearTrackInfo();
        activity.prepareTrackInfoView();
        activity.trackInfoTitle = this.item.title;
        // Only title and description are known here. The other fields are blanked so values from
        // an earlier track do not show.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;

        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // dialog 2: track info
        activity.showDialog(2);

        // track this event
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
