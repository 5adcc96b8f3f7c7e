/*
 * Rebuilds the track info held by an Audio41100 from an AudioItem's title and description only and
 * empties the other text fields. It then applies them, swaps dialog 3 for dialog 2 and logs the
 * event to Analytics. As a Runnable it can be posted to run later.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio41100 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio41100 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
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
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
