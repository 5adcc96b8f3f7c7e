/*
 * Sets the audio activity's track info from the item's title and description, blanks artist,
 * album, year and stream status, shows dialog 2 and logs the AssetFileDescriptor error label.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41097_TrackInfoFallbackRunnable implements Runnable {
    final Audio41097 audio;
    final AudioItem item;

    Audio41097_TrackInfoFallbackRunnable(Audio41097 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Called before the fields are filled, while the metadata callback calls it afterwards.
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
