package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239185$18
implements Runnable {
    final Audio239185 audio;
    final AudioItem item;

    Audio239185$18(Audio239185 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Shows track info with only the title and description when metadata could not be read.
     * Analytics records it under the AssetFileDescriptor error label.
     */
    @Override
    public final void run() {
        Audio239185$18.this.audio.removeDialog(3);
        Audio239185$18.this.audio.clearTrackInfo();
        Audio239185$18.this.audio.refreshTrackInfoViews();
        Audio239185$18.this.audio.trackInfoTitle = Audio239185$18.this.item.title;
        // Cleared so fields from an earlier track do not appear.
        Audio239185$18.this.audio.trackInfoArtist = "";
        Audio239185$18.this.audio.trackInfoAlbum = "";
        Audio239185$18.this.audio.trackInfoYear = "";
        Audio239185$18.this.audio.trackInfoShoutcast = "";
        Audio239185$18.this.audio.trackInfoDescription = Audio239185$18.this.item.description;
        Audio239185$18.this.audio.applyTrackInfo();
        Audio239185$18.this.audio.trackInfoShowing = true;
        Audio239185$18.this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
