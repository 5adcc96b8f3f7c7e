package com.dalvitix.dev18.hebrewaudiobible;

final class

Audio239906_TrackInfoFallbackRunnable implements Runnable {

    final Audio239906 audio;
    final AudioItem item;

    Audio239906_TrackInfoFallbackRunnable(Audio239906 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows the same track info as a metadata load with no metadata. The differences are that
        // refreshTrackInfoViews runs before the fields are set and the event label.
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
