/*
 * When track metadata arrives, it removes dialog 3, resets the owner's track-info state and fills
 * it from the item and the metadata. It then marks track info as showing, updates the views, opens
 * dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class MetadataReadyCallback implements MetadataCallback {
    final Audio239183 owner;
    final AudioItem item;
    MetadataReadyCallback(Audio239183 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings; title and description
        // always come from the item.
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
        owner.prepareTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoViews();
        owner.showDialog(2);
        Analytics.logEvent(
            "Audio", 
            "Show Track Info", 
            "MediaMetadata");
    }
}
