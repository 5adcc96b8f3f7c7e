/*
 * Fills the owner's track-info fields from the item's title and description alone, blanking
 * artist, album, year and shoutcast, then removes dialog 3, opens dialog 2 and logs an error
 * label.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239904_TrackInfoFallbackRunnable
    implements Runnable {

    final Audio239904 owner;
    final AudioItem item;

    Audio239904_TrackInfoFallbackRunnable(Audio239904 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.refreshTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        // This owner's flag is named trackInfoShowing, and it is set before showDialog(2) runs.
        owner.trackInfoShowing = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
