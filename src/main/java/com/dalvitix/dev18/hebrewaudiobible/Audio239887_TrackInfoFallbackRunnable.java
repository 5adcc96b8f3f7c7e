/*
 * Shows the track info dialog for an item from its title and description alone, blanking artist,
 * album, year and shoutcast, and logs the AssetFileDescriptor error label to analytics.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239887_TrackInfoFallbackRunnable
        implements Runnable {
    final Audio239887 audio;
    final AudioItem item;

    Audio239887_TrackInfoFallbackRunnable(Audio239887 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // The views are refreshed before the new values are assigned and applied.
        audio.refreshTrackInfoViews();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);

        Analytics.logEvent(
                "Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
