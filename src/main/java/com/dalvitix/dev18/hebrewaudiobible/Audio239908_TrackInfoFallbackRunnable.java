/*
 * Shows track info for an item when no metadata can be read. It removes dialog 3, hides the
 * progress and prepares the views, takes the title and description from the item, blanks every
 * other field, refreshes the views, flags the info as showing, opens dialog 2 and logs the error.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239908_TrackInfoFallbackRunnable implements Runnable {
    final Audio239908 audio;
    final AudioItem item;

    Audio239908_TrackInfoFallbackRunnable(Audio239908 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.hideTrackInfoProgress();
        audio.prepareTrackInfoViews();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
