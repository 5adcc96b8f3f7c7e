/*
 * Turns a metadata result into the owner's track-info fields. Title and description come from the
 * item, and artist, album and year come from the metadata. The fields are then applied,
 * trackInfoShowing set and the views refreshed before dialog 3 gives way to dialog 2.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239904_TrackInfoMetadataCallback implements MetadataCallback {
    final Audio239904 owner;
    final AudioItem item;

    Audio239904_TrackInfoMetadataCallback(Audio239904 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // Null metadata still opens the info dialog, with blank artist, album and year so values
        // from an earlier track don't linger.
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
        owner.trackInfoShowing = true;
        // The views are refreshed only after the fields are applied and the showing flag is set.
        owner.refreshTrackInfoViews();
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
