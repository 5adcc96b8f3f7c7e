package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Shows the same dialog as TrackInfoMetadataCallback, but with only title and description set.
 * Artist, album, year and shoutcast are always blank.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Audio239949 owner;
    final AudioItem item;
    TrackInfoFallbackTask(Audio239949 owner, AudioItem item) { this.owner = owner; this.item = item; }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearDialogTrackInfo();
        owner.setDialogDismissHandler();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setDialogTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio",
                "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
