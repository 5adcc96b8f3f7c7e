/*
 * Fallback for Audio239943 when tags cannot be read. It removes dialog 3 and calls
 * resetTrackInfoViews and refreshTrackInfoState. It then takes title and description from the
 * item, blanks the rest, populates the views, sets showingTrackInfo, shows dialog 2 and logs the
 * AssetFileDescriptor error.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239943_TrackInfoFallbackRunnable implements Runnable {

    Audio239943_TrackInfoFallbackRunnable(Audio239943 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoViews();
        activity.refreshTrackInfoState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.populateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio239943 activity;
    final AudioItem item;
}
