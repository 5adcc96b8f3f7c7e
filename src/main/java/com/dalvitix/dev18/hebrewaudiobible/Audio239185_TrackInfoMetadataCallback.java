/*
 * Puts one item's loaded tags, title and description into its Audio239185's track-info fields,
 * then shows dialog 2 and logs the MediaMetadata event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239185_TrackInfoMetadataCallback
implements MetadataCallback {
    final Audio239185 audio;
    final AudioItem item;

    Audio239185_TrackInfoMetadataCallback(Audio239185 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // With no tags, artist, album and year become empty strings instead of keeping earlier
        // values.
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoYear = trackMetadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.applyTrackInfo();
        this.audio.trackInfoShowing = true;
        // refreshTrackInfoViews runs after applyTrackInfo and the flag, the reverse of the
        // fallback runnable's order.
        this.audio.refreshTrackInfoViews();
        this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
