package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Callback that shows the track info once its metadata has been retrieved.
 *
 */
final class TrackInfoCallback
  implements MetadataCallback {
    private final Audio41102 audio;
    private final AudioItem item;

    /**
     * Constructor with outer reference and given {@link AudioItem}.
     *
     * @param audio the audio activity
     * @param item  the item for which to show track info
     */
    TrackInfoCallback(final Audio41102 audio,
                      final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        // Hide the progress dialog.
        this.audio.removeDialog(3);

        // Construct the track info fields.
        this.audio.resetTrackInfo();
        // Title and description always come from the item; only artist, album and year come from
        // metadata.
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata leaves artist, album and year as empty strings, never null.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            // Can't get any metadata.
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        // Show the track info.
        this.audio.updateTrackInfoFields();
        this.audio.showingTrackInfo = true;
        this.audio.updateInfoDisplay();
        this.audio.showDialog(2);

        // The label "MediaMetadata" separates this path from the fallback task's error label.
        Analytics.logEvent("Audio",
          "Show Track Info",
          "MediaMetadata");
    }
}
