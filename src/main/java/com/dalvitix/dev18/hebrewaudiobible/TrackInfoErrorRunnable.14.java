/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description, the other four
 * track fields set to empty strings, then logs an analytics event labelled as an
 * AssetFileDescriptor error.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio41109 audio;
    final AudioItem item;

    TrackInfoErrorRunnable(final Audio41109 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.resetTrackInfo();
        audio.refreshTrackInfo();

        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;

        audio.prepareTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
