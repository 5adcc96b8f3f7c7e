/*
 * Fills the Audio239930 activity's track-info fields from the AudioItem alone, then swaps dialog 3
 * for dialog 2. It logs the case under the AssetFileDescriptor error label.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239930_TrackInfoFallbackRunnable implements Runnable {
    final Audio239930 owner;
    final AudioItem item;

    Audio239930_TrackInfoFallbackRunnable(final Audio239930 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description; artist, album, year and
        // shoutcast are set to empty strings.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.refreshTrackInfoViews();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // applyTrackInfo runs only after all six fields are assigned, so it sees this item's
        // values and not a previous track's.
        this.owner.applyTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        // The event label tells this path apart from the MediaMetadata one.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
