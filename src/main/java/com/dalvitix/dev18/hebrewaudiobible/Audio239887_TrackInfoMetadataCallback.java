/*
 * Handles finished metadata loading for one item, combining its title and description with the
 * metadata's artist, album and year when present, applying and refreshing the owner's track info,
 * then opening dialog 2.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239887_TrackInfoMetadataCallback
        implements MetadataCallback {
    final Audio239887 audio;
    final AudioItem item;

    Audio239887_TrackInfoMetadataCallback(Audio239887 audio, AudioItem item) {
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
        }
        else {
            // The chained assignment gives year, album and artist the same empty string.
            audio.trackInfoArtist =
            audio.trackInfoAlbum =
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoViews();
        // Opened last, after the fields are applied and the views refreshed.
        audio.showDialog(2);

        // The label tells this path apart from the error fallback in Audio239887_TrackInfoFallbackRunnable.
        Analytics.logEvent(
                "Audio",
                "Show Track Info",
                "MediaMetadata");
    }
}
