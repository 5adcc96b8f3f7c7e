/*
 * Fills the outer object's track-info fields from the item's title and description, leaving
 * artist, album, year and shoutcast blank. It then shows the info controls, sets the flag, opens
 * dialog 2 in place of dialog 3 and logs an error label.
 */
package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Class wraps outer object.
 */
final class Audio239900_TrackInfoFallbackRunnable implements Runnable {
    final Audio239900 outer;
    final AudioItem item;

    /**
     * Constructor.
     *
     * @param outer Reference to outer object.
     */
    Audio239900_TrackInfoFallbackRunnable(final Audio239900 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Error getting media file descriptor
        outer.removeDialog(3);
        outer.stopOpenTrackInfoAnimation();
        // Unlike in the metadata callback, updateTheControls runs here before the fields are set
        // and before showingTrackInfo becomes true.
        outer.updateTheControls();
        // Update Controls info display
        {
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.showTrackInfoControls();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
}
