/*
 * Fills the track-info fields for an item whose metadata could not be read. Title and description
 * come from the item, and every other field is blank. It then applies the fields, marks track info
 * as showing, opens dialog 2 and logs the fallback.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239933_TrackInfoFallbackRunnable implements Runnable {
    final Audio239933 outer;
    final AudioItem item;

    Audio239933_TrackInfoFallbackRunnable(Audio239933 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.clearTrackInfo();
        outer.refreshTrackInfoViews();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.applyTrackInfo();

        outer.showingTrackInfo = true;
        outer.showDialog(2);

        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
