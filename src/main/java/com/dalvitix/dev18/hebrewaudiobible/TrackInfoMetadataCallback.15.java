/*
 * Shows track metadata for one AudioItem in an Audio41100: the title and description always come
 * from the item, the artist, album and year from the metadata, and the stream field is left empty.
 * Dialog 2 is then shown and the event logged to Analytics.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio41100 audio;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio41100 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // The fields are cleared before they change and the views refreshed afterwards.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // And update track info
        audio.trackInfoTitle = item.title;
        // A null metadata is not an error: artist, album and year become empty strings, and the
        // dialog still opens with the item's own title and description.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.applyTrackInfo();

        audio.showingTrackInfo = true;
        audio.refreshTrackInfoViews();

        audio.showDialog(2);

        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
