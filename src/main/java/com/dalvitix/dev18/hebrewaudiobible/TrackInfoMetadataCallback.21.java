/*
 * Fills the owner's track info fields from the delivered metadata plus the item's title and
 * description, then replaces the progress dialog with the track info dialog and logs the event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio41117 owner;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio41117 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        owner.removeDialog(Audio41117.DIALOG_GET_TRACK_INFO);
        Audio41117.hideLoadingState(owner);

        owner.trackInfoTitle = item.title;
        // Null metadata gives empty artist, album and year rather than an error, and the title
        // still comes from the item.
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

        Audio41117.refreshTrackInfoFields(owner);

        owner.showingTrackInfo = true;

        // Here the views are reset after the fields are refreshed, which is the reverse of the
        // order in TrackInfoFallbackRunnable.
        Audio41117.resetTrackInfoViews(owner);
        owner.showDialog(Audio41117.DIALOG_TRACK_INFO);

        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
