/*
 * When track details cannot be read, fills the track info dialog from the item alone and shows it;
 * artist, album, genre and comment are blanked, and the event is logged as an AssetFileDescriptor
 * error.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio41115 audio;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio41115 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: loading dialog
        audio.removeDialog(3);
        // Clearing first stops values from an earlier track from staying in the dialog.
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // 2: track info dialog
        audio.showDialog(2);
        Analytics.logEvent("Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
