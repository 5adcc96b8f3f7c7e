/*
 * Handles the end of a metadata read for one item by filling the owner's track-info fields and
 * showing dialog 2, with the MediaMetadata label logged. A null metadata object blanks artist,
 * album and year; a non-null one has them copied as given, including any null values it holds.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41094_TrackInfoMetadataCallback implements MetadataCallback {

    final Audio41094 owner;
    final AudioItem item;

    Audio41094_TrackInfoMetadataCallback(Audio41094 owner, AudioItem item) {
        this.owner = owner;

        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();

        this.owner.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";

        this.owner.trackInfoDescription = this.item.description;

        this.owner.applyTrackInfo();
        this.owner.showingTrackInfo = true;
        // Runs once every field is set.
        this.owner.refreshTrackInfoViews();
        this.owner.showDialog(2);

        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
