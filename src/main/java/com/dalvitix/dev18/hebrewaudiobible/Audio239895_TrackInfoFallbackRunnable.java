/*
 * Fills the owner's track-info fields from the item's title and description alone, blanks the rest
 * and binds them, then marks the info as showing, removes dialog 3, opens dialog 2 and logs an
 * error label.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239895_TrackInfoFallbackRunnable
        implements Runnable {
    final Audio239895 owner;
    final AudioItem item;

    Audio239895_TrackInfoFallbackRunnable(Audio239895 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // The views are refreshed before any field is filled, which is the reverse of the order in
        // the metadata callback.
        owner.refreshTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
