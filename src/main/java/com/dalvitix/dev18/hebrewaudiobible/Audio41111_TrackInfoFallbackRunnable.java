/*
 * Fallback for when a track's details cannot be read: it removes dialog 3, fills the activity's
 * track-info fields from the item alone, with artist, album, year and the shoutcast field left
 * blank, then shows dialog 2.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41111_TrackInfoFallbackRunnable implements Runnable {
    final AudioItem item;
    final Audio41111 activity;

    Audio41111_TrackInfoFallbackRunnable(Audio41111 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // Unlike the metadata callback, prepareTrackInfoDialog runs here before the fields are
        // filled rather than after.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The analytics label tells this path apart from the metadata path.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
