package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Fills the track info fields for one track from media metadata and shows the info dialog.
 */
final class Audio239936$17 implements MetadataCallback {
    final Audio239936 audio;
    final AudioItem track;
    
    Audio239936$17(final Audio239936 audio, final AudioItem track) {
        super();
        this.audio = audio;
        this.track = track;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        this.audio.removeDialog(3);
        Audio239936.clearTrackInfoViews(this.audio);
        this.audio.trackInfoTitle = this.track.title;
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            // Blank values replace those of the previously shown track when no metadata came back.
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoDetails = "";
        this.audio.trackInfoDescription = this.track.description;
        Audio239936.refreshTrackInfoFields(this.audio);
        // Fields are refreshed first so the display update shows this track's values.
        this.audio.showingTrackInfo = true;
        Audio239936.updateTrackInfoDisplay(this.audio);
        this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
