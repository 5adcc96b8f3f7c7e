/*
 * Posted to Audio239941 when a track's tags cannot be read. The activity's track fields are filled
 * from the playlist item alone, dialog 2 is shown with showingTrackInfo set, and the case is
 * logged as an AssetFileDescriptor error.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239941_TrackInfoFallbackRunnable implements Runnable {
    @Override
    public final void run() {
        audio.removeDialog(3);  // downloading dialog

        audio.clearPendingTrackInfo();
        audio.resetTrackInfoDisplay();

        // Only the playlist item's own title and description are known
        audio.trackTitle = item.title;
        // These are set empty here rather than left at whatever the activity last held.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";

        audio.trackDescription = item.description;

        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;
        audio.showDialog(2);  // track info dialog

        Analytics.logEvent(
                "Audio",
                "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio239941_TrackInfoFallbackRunnable(Audio239941 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    private final Audio239941 audio;
    private final AudioItem item;
}
