/*
 * Receives the outcome of a metadata read for one item and shows it in the owner's track-info
 * dialog. The item captured at construction gives the title and description, and the metadata
 * gives artist, album and year. The shoutcast text is cleared. The fields are applied, the info is
 * flagged as showing, the views refresh and dialog 2 opens.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239930_TrackInfoMetadataCallback implements MetadataCallback {
    final Audio239930 owner;
    final AudioItem item;

    Audio239930_TrackInfoMetadataCallback(final Audio239930 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // Null metadata is a valid result: the three tag fields become empty strings instead of
        // staying at an earlier track's values.
        if (trackMetadata != null) {
            this.owner.trackInfoArtist = trackMetadata.artist;
            this.owner.trackInfoAlbum = trackMetadata.album;
            this.owner.trackInfoYear = trackMetadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.applyTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.refreshTrackInfoViews();
        this.owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
