/*
 * Handles metadata loaded for one item: it removes dialog 3, rebuilds the activity's track-info
 * fields from the item's title and description plus the metadata's artist, album and year, then
 * shows dialog 2 and logs the event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41111_TrackInfoMetadataCallback implements MetadataCallback {
    final AudioItem item;
    final Audio41111 activity;

    Audio41111_TrackInfoMetadataCallback(Audio41111 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year empty, but title and description still come
        // from the item.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is blanked in both branches, since this callback reads no such value
        // from the metadata.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        // Set before dialog 2 is shown.
        activity.showingTrackInfo = true;
        // Here the dialog is prepared after every field is set, the reverse of the fallback
        // runnable's order.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
