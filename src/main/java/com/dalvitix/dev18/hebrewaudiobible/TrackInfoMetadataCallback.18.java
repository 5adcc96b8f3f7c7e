/*
 * Metadata callback that fills the track info fields from the item and any returned metadata. It
 * then binds the fields, shows dialog 2 and logs a MediaMetadata analytics event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio41113 owner;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio41113 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank. The description
        // always comes from the item.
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
        owner.bindTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
