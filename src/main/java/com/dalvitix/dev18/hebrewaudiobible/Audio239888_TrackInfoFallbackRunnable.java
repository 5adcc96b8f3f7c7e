/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and shoutcast
 * set blank, then removes dialog 3, shows dialog 2 and logs the event under an error label.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239888_TrackInfoFallbackRunnable implements Runnable {
    final Audio239888 audio;

    final AudioItem item;

    Audio239888_TrackInfoFallbackRunnable(Audio239888 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Here the views are refreshed before the fields are filled, unlike the metadata callback.
        audio.refreshTrackInfoViews();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        // showingTrackInfo is set before showDialog(2) runs, so the flag already reads true while
        // the dialog is being shown.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.logEvent("Audio",
                    "Show Track Info",
                    "Error (AssetFileDescriptor)");
    }
}
