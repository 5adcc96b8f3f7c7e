/*
 * Copies a finished metadata read into the audio activity's track-info fields and shows dialog 2,
 * with the MediaMetadata label logged. Title and description are taken from the item; artist,
 * album and year come from the metadata, or are blank when it is null; stream status is always
 * blank.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41097_TrackInfoMetadataCallback implements MetadataCallback {
    final Audio41097 audio;
    final AudioItem item;

    Audio41097_TrackInfoMetadataCallback(Audio41097 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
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
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        // Runs after every field is set.
        audio.refreshTrackInfoViews();
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
