package com.dalvitix.dev18.hebrewaudiobible;

// Referenced classes of package com.dalvitix.dev18.hebrewaudiobible:
//            Audio239904, AudioItem

final class Audio239904_TrackInfoFallbackRunnable
    implements Runnable {

    final Audio239904 this_0;
    final AudioItem item;

    Audio239904_TrackInfoFallbackRunnable(Audio239904 audio239904, AudioItem audioitem) {
        super();
        this_0 = audio239904;
        item = audioitem;
    }

    /**
     * Used when metadata can't be read: the info dialog still opens, with title and description
     * from the item and every other field blank.
     */
    @Override
    public final void run() {
        this_0.removeDialog(3);
        this_0.clearTrackInfo();
        this_0.refreshTrackInfoViews();
        this_0.trackInfoTitle = item.title;
        this_0.trackInfoArtist = "";
        this_0.trackInfoAlbum = "";
        this_0.trackInfoYear = "";
        this_0.trackInfoShoutcast = "";
        this_0.trackInfoDescription = item.description;
        this_0.applyTrackInfo();
        this_0.trackInfoShowing = true;
        this_0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
