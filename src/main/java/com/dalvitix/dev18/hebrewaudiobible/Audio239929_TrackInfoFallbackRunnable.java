/*
 * Shows track info for an item with no metadata at all. It removes dialog 3, clears and refreshes
 * the views, then sets the title and description from the item and blanks the other fields.
 * Finally it applies them, flags the info as showing, opens dialog 2 and logs the error.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239929_TrackInfoFallbackRunnable implements Runnable {

    final Audio239929 owner;

    final AudioItem item;

    Audio239929_TrackInfoFallbackRunnable(Audio239929 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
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
