/*
 * Turns a loaded metadata result into the owner's track-info fields. Title and description come
 * from the item, and artist, album and year come from the metadata. The fields are then bound, the
 * info marked as showing and dialog 3 replaced by dialog 2.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239895_TrackInfoMetadataCallback
        implements MetadataCallback {
    final Audio239895 owner;
    final AudioItem item;

    Audio239895_TrackInfoMetadataCallback(Audio239895 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfoFields();
        owner.showingTrackInfo = true;
        // The refresh comes after binding and after the showing flag, so it sees the filled
        // fields.
        owner.refreshTrackInfoViews();
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
