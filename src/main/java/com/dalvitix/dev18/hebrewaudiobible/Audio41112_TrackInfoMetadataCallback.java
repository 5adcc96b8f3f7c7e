/*
 * Fills the owner's track-info fields from loaded tags and shows them. It closes dialog 3, clears
 * the fields and takes title and description from the item. Artist, album and year come from the
 * metadata, then it applies the fields, marks the info as showing, refreshes the views and opens
 * dialog 2.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41112_TrackInfoMetadataCallback implements MetadataCallback {
    final Audio41112 owner;
    final AudioItem item;

    Audio41112_TrackInfoMetadataCallback(Audio41112 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings.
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
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoViews();
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
