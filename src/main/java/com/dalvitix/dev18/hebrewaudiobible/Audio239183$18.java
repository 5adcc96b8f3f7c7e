package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio239183 owner;
    final AudioItem item;
    TrackInfoErrorRunnable(Audio239183 audio239183, AudioItem item) { 
        this.owner = audio239183; 
        this.item = item;
    }
    @Override
    public final void run() {
        // Fallback when metadata could not be read: the item's title and description are shown
        // with blank tag fields. Views refresh from the cleared state before these fields are set.
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.updateTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent(
            "Audio", 
            "Show Track Info", 
            "Error (AssetFileDescriptor)");
    }
}
