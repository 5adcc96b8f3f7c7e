/*
 * Fills the activity's track-info fields from a media metadata result and the item, then shows
 * dialog 2 and logs the event; dialog 3 is removed first.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio41109 audio;
    final AudioItem item;

    TrackInfoMetadataCallback(final Audio41109 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        audio.removeDialog(3);
        audio.resetTrackInfo();

        audio.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and year as empty strings.
        if (trackMetadata != null) {
            audio.trackArtist = trackMetadata.artist;
            audio.trackAlbum = trackMetadata.album;
            audio.trackYear = trackMetadata.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;

        audio.prepareTrackInfo();
        audio. showingTrackInfo = true;
        // Unlike TrackInfoErrorRunnable, the refresh here comes after prepareTrackInfo and the
        // flag are set.
        audio.refreshTrackInfo();
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
