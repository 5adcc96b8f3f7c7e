package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Shows track info dialog 2 for one item from loaded metadata. A null result still shows it, with
 * artist, album and year blank.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio239949 owner;
    final AudioItem item;
    TrackInfoMetadataCallback(Audio239949 owner, AudioItem item) { this.owner = owner; this.item = item; }

    @Override
    public final void onMetadataLoaded(TrackMetadata metaData) {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        owner.removeDialog(3);
        owner.clearDialogTrackInfo();
        owner.trackInfoTitle = item.title;
        if (metaData != null) {
            owner.trackInfoArtist = metaData.artist;
            owner.trackInfoAlbum = metaData.album;
            owner.trackInfoYear = metaData.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setDialogTrackInfo();
        owner.showingTrackInfo = true;
        owner.setDialogDismissHandler();
        owner.showDialog(2);
        Analytics.logEvent("Audio",
                "Show Track Info", "MediaMetadata");
    }
}
