/*
 * Runs when metadata loading for one item completes: it closes dialog 3, fills the owner's track
 * info from the item and, if present, the metadata, applies and refreshes it, then opens dialog 2
 * and logs the MediaMetadata event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239196_TrackInfoMetadataCallback implements MetadataCallback {
    final Audio239196 owner;
    final AudioItem item;

    Audio239196_TrackInfoMetadataCallback (final Audio239196 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null metadata result sets the three metadata fields to empty strings.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        // Set before refreshTrackInfoViews.
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoViews();
        // Dialog 2 opens only after the fields are applied and the views refreshed.
        owner.showDialog(2);
        Analytics.logEvent("Audio",
                "Show Track Info",
                "MediaMetadata");
    }
}
