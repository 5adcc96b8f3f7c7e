/*
 * Fills Audio239941's track fields from the tags read for one item and opens dialog 2. The
 * description comes from the item and the stream text is always blank. updateTrackInfoViews runs
 * before showingTrackInfo is set, and resetTrackInfoDisplay after it, just before the dialog.
 * MediaMetadata is logged.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239941_TrackInfoMetadataCallback implements MetadataCallback {
    @Override
    public final void onMetadataLoaded(
            final TrackMetadata metadata) {
        audio.removeDialog(3);  // downloading dialog

        audio.clearPendingTrackInfo();

        // The title always comes from the playlist item
        audio.trackTitle = item.title;

        // Null metadata still opens the dialog, with artist, album and year empty.
        if (metadata != null) {
            audio.trackArtist = metadata.artist;
            audio.trackAlbum = metadata.album;
            audio.trackYear = metadata.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }

        audio.trackShoutcast = "";

        audio.trackDescription = item.description;

        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;
        audio.resetTrackInfoDisplay();
        audio.showDialog(2);  // track info dialog

        Analytics.logEvent(
                "Audio",
                "Show Track Info", "MediaMetadata");
    }

    Audio239941_TrackInfoMetadataCallback(Audio239941 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    private final Audio239941 audio;
    private final AudioItem item;
}
