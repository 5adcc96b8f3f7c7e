/*
 * Fills the owner's track-info fields from the item and the loaded metadata, and uses blanks when
 * the metadata is null. Unlike the fallback, it refreshes the views after applying the fields. It
 * then swaps dialog 3 for dialog 2 and logs the metadata path.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class ShowTrackInfoMetadataCallback implements MetadataCallback {
    final Audio41093 owner;
    final AudioItem item;

    ShowTrackInfoMetadataCallback(
        Audio41093 owner,
        AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with only the title and description filled.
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
