/*
 * Turns a metadata result into the owner's track-info fields. Title and description come from the
 * item, and artist, album and year come from the metadata when it is present. Dialog 3 is then
 * removed, dialog 2 shown and the event logged.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239888_TrackInfoMetadataCallback implements MetadataCallback {
    final Audio239888 audio;

    final AudioItem item;

    Audio239888_TrackInfoMetadataCallback(Audio239888 audio, AudioItem item) {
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
        // This refresh runs only after every field has been assigned and showingTrackInfo set, so
        // it works with this track's values already in place.
        audio.refreshTrackInfoViews();
        audio.showDialog(2);
        Analytics.logEvent("Audio",
                    "Show Track Info",
                    "MediaMetadata");
    }
}
