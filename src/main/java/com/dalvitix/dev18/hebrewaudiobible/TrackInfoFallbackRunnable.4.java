/*
 * Shows track info built from the AudioItem alone on an error path. It closes the loading dialog,
 * takes title and description from the item, blanks the artist, album, year and shoutcast fields,
 * rebuilds the track-info UI, opens dialog 2 and logs the error variant to Analytics.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio239932 activity;
    final AudioItem audioItem;

    TrackInfoFallbackRunnable(Audio239932 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // dialog 3: loading track info
        activity.removeDialog(3);

        activity.stopLoadingDialog();
        activity.showingLabelTab();

        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;

        activity.setupTrackInfoUi();
        activity.showingTrackInfo = true;

        // dialog 2: track info
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
