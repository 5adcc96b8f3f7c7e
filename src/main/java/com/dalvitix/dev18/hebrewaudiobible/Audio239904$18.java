package com.dalvitix.dev18.hebrewaudiobible;

// Referenced classes of package com.dalvitix.dev18.hebrewaudiobible:
//            Audio239904, AudioItem

final class Audio239904$18
    implements Runnable {

    final Audio239904 this_0;
    final AudioItem item;

    Audio239904$18(Audio239904 audio239904, AudioItem audioitem) {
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
        Audio239904.access$4500(this_0);
        Audio239904.access$4700(this_0);
        this_0.infoTitle = item.title;
        this_0.infoArtist = "";
        this_0.infoAlbum = "";
        this_0.infoGenre = "";
        this_0.infoComment = "";
        this_0.infoDescription = item.description;
        Audio239904.access$4300(this_0);
        this_0.showingTrackInfo = true;
        this_0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
