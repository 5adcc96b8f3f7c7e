/*
 * Shows the track-info dialog (id 2) when metadata could not be read. It dismisses the progress
 * dialog (id 3), takes the title and description from the item, blanks the other fields and logs
 * the error to Analytics.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41105_TrackInfoFallbackRunnable implements Runnable {
    final Audio41105 audio;
    final AudioItem item;


    Audio41105_TrackInfoFallbackRunnable(Audio41105 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.hideTrackInfoProgress();
        audio.clearTrackInfoViews();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.populateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
