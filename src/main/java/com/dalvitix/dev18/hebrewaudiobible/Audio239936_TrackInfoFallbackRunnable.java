/*
 * Shows track info on Audio239936 when a track's tags cannot be read. It removes dialog 3, calls
 * clearTrackInfo and refreshTrackInfoViews, takes title and description from the playlist item and
 * blanks the other fields. It then calls applyTrackInfo, sets showingTrackInfo, shows dialog 2 and
 * logs the AssetFileDescriptor error case.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239936_TrackInfoFallbackRunnable implements Runnable {
    final Audio239936 audio;
    final AudioItem track;
    
    Audio239936_TrackInfoFallbackRunnable(final Audio239936 audio, final AudioItem track) {
        super();
        this.audio = audio;
        this.track = track;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.refreshTrackInfoViews();
        this.audio.trackTitle = this.track.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.track.description;
        this.audio.applyTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
