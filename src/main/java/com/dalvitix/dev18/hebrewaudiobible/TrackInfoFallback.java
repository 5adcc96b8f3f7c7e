package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Shows track info using only the item's title and description, with every other field blank.
 */
final class TrackInfoFallback implements Runnable {
    final Audio239187 owner;
    final AudioItem item;

    TrackInfoFallback(final Audio239187 owner, final AudioItem item) {
        this.owner = owner; this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoViews();
        // The state is cleared before the fields are set, unlike in TrackInfoMetadataCallback.
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
