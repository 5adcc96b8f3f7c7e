/*
 * Sets the owner's track info from the item's title and description, with artist, album, year and
 * stream status blank, then shows dialog 2 and logs the AssetFileDescriptor error label.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41094_TrackInfoFallbackRunnable implements Runnable {

    final Audio41094 owner;
    final AudioItem item;

    Audio41094_TrackInfoFallbackRunnable(Audio41094 owner, AudioItem item) {
        this.owner = owner;

        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // Called before the fields below are set, the opposite order to the metadata callback.
        this.owner.refreshTrackInfoViews();

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";

        this.owner.trackInfoDescription = this.item.description;

        this.owner.applyTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);

        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
