/*
 * Shows dialog 2 with only the item's title and description. It closes dialog 3, blanks the
 * owner's fields and refreshes its views, then sets title and description with empty tags. Finally
 * it applies them, marks the info as showing and logs the asset-descriptor error label.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41112_TrackInfoFallbackRunnable implements Runnable {
    final Audio41112 owner;
    final AudioItem item;

    Audio41112_TrackInfoFallbackRunnable(Audio41112 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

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
