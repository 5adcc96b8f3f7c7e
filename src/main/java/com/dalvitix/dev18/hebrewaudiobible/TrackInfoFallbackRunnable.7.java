package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Shows the same dialog as TrackInfoMetadataCallback with only title and description filled; the
 * analytics label tells the two apart.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audio239951 outer;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio239951 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.hideProgressIndicator();
        this.outer.clearTrackInfoRequest();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
