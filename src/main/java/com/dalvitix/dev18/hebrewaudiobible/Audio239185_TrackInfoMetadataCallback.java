package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239185_TrackInfoMetadataCallback
implements MetadataCallback {
    final Audio239185 audio;
    final AudioItem item;

    Audio239185_TrackInfoMetadataCallback(Audio239185 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Fills every track info field before showDialog(2), so the dialog is built from this track's
     * values.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        Audio239185_TrackInfoMetadataCallback.this.audio.removeDialog(3);
        Audio239185_TrackInfoMetadataCallback.this.audio.clearTrackInfo();
        Audio239185_TrackInfoMetadataCallback.this.audio.trackInfoTitle = Audio239185_TrackInfoMetadataCallback.this.item.title;
        if (trackMetadata != null) {
            Audio239185_TrackInfoMetadataCallback.this.audio.trackInfoArtist = trackMetadata.artist;
            Audio239185_TrackInfoMetadataCallback.this.audio.trackInfoAlbum = trackMetadata.album;
            Audio239185_TrackInfoMetadataCallback.this.audio.trackInfoYear = trackMetadata.year;
        } else {
            Audio239185_TrackInfoMetadataCallback.this.audio.trackInfoArtist = "";
            Audio239185_TrackInfoMetadataCallback.this.audio.trackInfoAlbum = "";
            Audio239185_TrackInfoMetadataCallback.this.audio.trackInfoYear = "";
        }
        // Shoutcast info is always cleared when track info comes from metadata.
        Audio239185_TrackInfoMetadataCallback.this.audio.trackInfoShoutcast = "";
        Audio239185_TrackInfoMetadataCallback.this.audio.trackInfoDescription = Audio239185_TrackInfoMetadataCallback.this.item.description;
        Audio239185_TrackInfoMetadataCallback.this.audio.applyTrackInfo();
        Audio239185_TrackInfoMetadataCallback.this.audio.trackInfoShowing = true;
        Audio239185_TrackInfoMetadataCallback.this.audio.refreshTrackInfoViews();
        Audio239185_TrackInfoMetadataCallback.this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
