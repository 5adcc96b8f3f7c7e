/*
 * Runnable that replaces dialog 3 with dialog 2 showing only the item's title and description. It
 * blanks artist, album, year and Shoutcast, refreshes the views before filling the fields, and
 * logs an analytics event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class ShowTrackInfoFallback implements Runnable {
    final Audio41093 owner;
    final AudioItem item;

    ShowTrackInfoFallback(
        Audio41093 owner,
        AudioItem item)
    {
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
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
