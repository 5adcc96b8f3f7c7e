package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239888$18 implements Runnable {
    final Audio239888 audio;

    final AudioItem item;

    Audio239888$18(Audio239888 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This shows the same dialog as the metadata path, but with only the item's own title and
        // description.
        audio.removeDialog(3);
        Audio239888.resetTrackInfo(audio);
        // Here the loading state is set before the views are filled, unlike the metadata callback.
        Audio239888.setTrackInfoLoading(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio239888.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.logEvent("Audio",
                    "Show Track Info",
                    "Error (AssetFileDescriptor)");
    }
}
