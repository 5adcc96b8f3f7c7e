/*
 * Fills the track-info fields of an Audio239176 from the metadata it receives, closes dialog 3 and
 * the overlay, then shows dialog 2 and logs the event. A null metadata leaves artist, album and
 * year blank.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoCallback implements MetadataCallback {

final Audio239176 audio;
final AudioItem item;

TrackInfoCallback(Audio239176 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
}

@Override
public final void onMetadata(TrackMetadata metadata) {
    audio.removeDialog(3);
    audio.removeOverlay();
    audio.trackInfoTitle = item.title;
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
    // The fields are set before prepareTrackInfoIntent and showDialog run, so both work from this
    // track.
    audio.prepareTrackInfoIntent();
    audio.showingTrackInfo = true;
    audio.updateTrackInfoState();
    audio.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
}
}
