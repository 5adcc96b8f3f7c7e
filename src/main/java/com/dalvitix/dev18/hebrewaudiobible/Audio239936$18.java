package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Shows track info with only title and description, when the metadata could not be read.
 */
final class Audio239936$18 implements Runnable {
    final Audio239936 audio;
    final AudioItem track;
    
    Audio239936$18(final Audio239936 audio, final AudioItem track) {
        super();
        this.audio = audio;
        this.track = track;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio239936.clearTrackInfoViews(this.audio);
        Audio239936.updateTrackInfoDisplay(this.audio);
        this.audio.trackInfoTitle = this.track.title;
        // Blanked so that values from a previously shown track do not remain.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoDetails = "";
        this.audio.trackInfoDescription = this.track.description;
        Audio239936.refreshTrackInfoFields(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
