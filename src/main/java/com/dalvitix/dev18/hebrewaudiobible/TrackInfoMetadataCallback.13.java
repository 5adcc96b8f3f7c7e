/*
 * Fills the track-info fields of Audio239951 from one AudioItem and its fetched metadata, then
 * removes dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio239951 outer;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio239951 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        this.outer.removeDialog(3);
        this.outer.hideProgressIndicator();
        this.outer.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.clearTrackInfoRequest();
        this.outer.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
