/*
 * Builds track info for the owner from the item's title and description only, with artist, album,
 * year and shoutcast emptied, then opens dialog 2 and records the AssetFileDescriptor error event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239196_TrackInfoFallbackRunnable implements Runnable {
    final Audio239196 owner;
    final AudioItem item;

    Audio239196_TrackInfoFallbackRunnable (final Audio239196 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // This refresh runs before the fields below are assigned and applied.
        owner.refreshTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
