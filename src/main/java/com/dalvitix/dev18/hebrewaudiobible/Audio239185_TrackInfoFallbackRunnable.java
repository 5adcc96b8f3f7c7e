package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239185_TrackInfoFallbackRunnable
implements Runnable {
    final Audio239185 audio;
    final AudioItem item;

    Audio239185_TrackInfoFallbackRunnable(Audio239185 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Shows track info with only the title and description when metadata could not be read.
     * Analytics records it under the AssetFileDescriptor error label.
     */
    @Override
    public final void run() {
        Audio239185_TrackInfoFallbackRunnable.this.audio.removeDialog(3);
        Audio239185_TrackInfoFallbackRunnable.this.audio.clearTrackInfo();
        Audio239185_TrackInfoFallbackRunnable.this.audio.refreshTrackInfoViews();
        Audio239185_TrackInfoFallbackRunnable.this.audio.trackInfoTitle = Audio239185_TrackInfoFallbackRunnable.this.item.title;
        // Cleared so fields from an earlier track do not appear.
        Audio239185_TrackInfoFallbackRunnable.this.audio.trackInfoArtist = "";
        Audio239185_TrackInfoFallbackRunnable.this.audio.trackInfoAlbum = "";
        Audio239185_TrackInfoFallbackRunnable.this.audio.trackInfoYear = "";
        Audio239185_TrackInfoFallbackRunnable.this.audio.trackInfoShoutcast = "";
        Audio239185_TrackInfoFallbackRunnable.this.audio.trackInfoDescription = Audio239185_TrackInfoFallbackRunnable.this.item.description;
        Audio239185_TrackInfoFallbackRunnable.this.audio.applyTrackInfo();
        Audio239185_TrackInfoFallbackRunnable.this.audio.trackInfoShowing = true;
        Audio239185_TrackInfoFallbackRunnable.this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
