/*
 * Turns a metadata result into the outer object's track-info fields. Title and description come
 * from the item, and artist, album and year come from the metadata or are blank when it is null.
 * Dialog 2 is then shown in place of dialog 3 and the event logged.
 */
package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Class wraps outer object.
 */
final class Audio239900_TrackInfoMetadataCallback implements MetadataCallback {
    final Audio239900 outer;
    final AudioItem item;

    /**
     * Constructor.
     *
     * @param outer Reference to outer object.
     */
    Audio239900_TrackInfoMetadataCallback(final Audio239900 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.stopOpenTrackInfoAnimation();
        {
            outer.trackInfoTitle = item.title;
            // A null result still opens the dialog, with artist, album and year blank.
            if (metadata != null) {
                outer.trackInfoArtist = metadata.artist;
                outer.trackInfoAlbum = metadata.album;
                outer.trackInfoYear = metadata.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.showTrackInfoControls();

            outer.showingTrackInfo = true;
            // updateTheControls follows showTrackInfoControls and the flag, so it runs with every
            // field already filled.
            outer.updateTheControls();
            outer.showDialog(2);
            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }
}
