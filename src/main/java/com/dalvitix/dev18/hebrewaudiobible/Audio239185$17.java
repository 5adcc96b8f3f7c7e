package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239185$17
implements MetadataCallback {
    final Audio239185 audio;
    final AudioItem item;

    Audio239185$17(Audio239185 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Fills every track info field before showDialog(2), so the dialog is built from this track's
     * values.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        Audio239185$17.this.audio.removeDialog(3);
        Audio239185$17.this.audio.clearTrackInfo();
        Audio239185$17.this.audio.trackInfoTitle = Audio239185$17.this.item.title;
        if (trackMetadata != null) {
            Audio239185$17.this.audio.trackInfoArtist = trackMetadata.artist;
            Audio239185$17.this.audio.trackInfoAlbum = trackMetadata.album;
            Audio239185$17.this.audio.trackInfoYear = trackMetadata.year;
        } else {
            Audio239185$17.this.audio.trackInfoArtist = "";
            Audio239185$17.this.audio.trackInfoAlbum = "";
            Audio239185$17.this.audio.trackInfoYear = "";
        }
        // Shoutcast info is always cleared when track info comes from metadata.
        Audio239185$17.this.audio.trackInfoShoutcast = "";
        Audio239185$17.this.audio.trackInfoDescription = Audio239185$17.this.item.description;
        Audio239185$17.this.audio.applyTrackInfo();
        Audio239185$17.this.audio.trackInfoShowing = true;
        Audio239185$17.this.audio.refreshTrackInfoViews();
        Audio239185$17.this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
