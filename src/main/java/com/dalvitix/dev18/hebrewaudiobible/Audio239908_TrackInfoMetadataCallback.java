/*
 * Turns the result of a metadata read into the track-info dialog of its activity. The title and
 * description come from the item captured at construction, artist, album and year from the
 * metadata, and the shoutcast text is always blanked before the views update and dialog 2 opens.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239908_TrackInfoMetadataCallback implements MetadataCallback {
    final Audio239908 audio;
    final AudioItem item;

    Audio239908_TrackInfoMetadataCallback(Audio239908 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata data) {
        audio.removeDialog(3);
        audio.hideTrackInfoProgress();
        audio.trackInfoTitle = item.title;
        // A null result is accepted: the three fields become empty strings, so none keeps a value
        // from an earlier track.
        if (data != null) {
            audio.trackInfoArtist = data.artist;
            audio.trackInfoAlbum = data.album;
            audio.trackInfoYear = data.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoViews();
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
