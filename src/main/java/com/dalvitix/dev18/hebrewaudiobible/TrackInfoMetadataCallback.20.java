/*
 * Fills and shows the track info dialog once metadata loading finishes. Title and description come
 * from the item, while artist, album and genre come from the metadata when it is present.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio41115 audio;
    final AudioItem item;

    TrackInfoMetadataCallback(final Audio41115 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Callback for when metadata has completed getting loaded.
     *
     * @param metadata The metadata loaded, if any. May be null.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // 3: loading dialog
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackTitle = item.title;
        // A null result leaves artist, album and genre as empty strings rather than null.
        if (metadata != null) {
            audio.trackArtist = metadata.artist;
            audio.trackAlbum = metadata.album;
            audio.trackGenre = metadata.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // Here the dialog is prepared after the views are updated and the flag is set, the reverse
        // of the order used by the error runnable.
        audio.prepareTrackInfoDialog();
        // 2: track info dialog
        audio.showDialog(2);
        Analytics.logEvent("Audio",
                "Show Track Info",
                "MediaMetadata");
    }
}
