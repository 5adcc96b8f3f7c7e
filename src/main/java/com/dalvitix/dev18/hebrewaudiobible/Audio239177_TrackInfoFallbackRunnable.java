/*
 * Fills its Audio239177's track-info fields from the item's title and description alone, with
 * artist, album, year and Shoutcast text set empty, then shows dialog 2 and logs the
 * AssetFileDescriptor error event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239177_TrackInfoFallbackRunnable
implements Runnable {

    final Audio239177 audio;
    final AudioItem item;

    Audio239177_TrackInfoFallbackRunnable (Audio239177 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopGettingTrackInfo();
        audio.hideSleepInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Every field is assigned before createTrackInfoDialog and showDialog(2) run.
        audio.createTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.logEvent("Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }

}
