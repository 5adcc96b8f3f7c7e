/*
 * Shows track info for one item from its title and description alone: it removes dialog 3, calls
 * clearTrackInfo and refreshTrackInfoViews, sets the fields, applies them, marks trackInfoShowing,
 * shows dialog 2 and logs the error event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239185_TrackInfoFallbackRunnable
implements Runnable {
    final Audio239185 audio;
    final AudioItem item;

    Audio239185_TrackInfoFallbackRunnable(Audio239185 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.refreshTrackInfoViews();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.applyTrackInfo();
        this.audio.trackInfoShowing = true;
        this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
