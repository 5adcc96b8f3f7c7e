/*
 * When track metadata arrives, fills the owner's track-info fields from the item and the metadata,
 * refreshes the views, swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio239187 owner;
    final AudioItem item;

    TrackInfoMetadataCallback(final Audio239187 owner, final AudioItem item) {
        this.owner = owner; this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.resetTrackInfoViews();
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            // Null metadata blanks the artist, album and year, so nothing from the previous track
            // is shown.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always blank here, since this path has no stream information.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.clearTrackInfoState();
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
