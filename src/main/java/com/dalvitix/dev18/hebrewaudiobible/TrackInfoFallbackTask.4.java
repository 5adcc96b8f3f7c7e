package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Task that shows basic track info when retrieving the track's metadata fails.
 *
 */
final class TrackInfoFallbackTask
  implements Runnable {
    private final Audio41102 audio;
    private final AudioItem item;

    /**
     * Constructor with outer reference and given {@link AudioItem}.
     *
     * @param audio the audio activity
     * @param item  the item for which to show track info
     */
    TrackInfoFallbackTask(final Audio41102 audio,
                          final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Hide the progress dialog.
        this.audio.removeDialog(3);

        // Construct the track info fields.
        this.audio.resetTrackInfo();
        // The display is refreshed right after the reset, before the fields are filled and before
        // showingTrackInfo is set.
        this.audio.updateInfoDisplay();
        this.audio.trackInfoTitle = this.item.title;
        // No metadata was fetched, so artist, album, year and shoutcast are always empty; only
        // title and description come from the item.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        // Show the track info.
        this.audio.updateTrackInfoFields();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);

        // The error label separates this fallback from the metadata path in analytics.
        Analytics.logEvent("Audio",
          "Show Track Info",
          "Error (AssetFileDescriptor)");
    }
}
