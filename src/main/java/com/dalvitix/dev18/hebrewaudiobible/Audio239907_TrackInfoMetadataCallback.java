/*
 * Takes the metadata read for one audio item and fills the activity's track-info fields from it
 * and the item. It then marks track info as showing, refreshes the views, swaps dialog 3 for
 * dialog 2 and logs the event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239907_TrackInfoMetadataCallback implements MetadataCallback {
    final Audio239907 activity;
    final AudioItem audioItem;

    Audio239907_TrackInfoMetadataCallback(Audio239907 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * Dialog 3 is removed before the track-info fields are filled and dialog 2 is shown. A null
     * metadata clears artist, album and year to empty strings.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.audioItem.title;
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // This path never has a shoutcast value, so the field is blanked and no earlier stream
        // value stays.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.applyTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfoViews();
        this.activity.showDialog(2);
        // The "MediaMetadata" label tells this path apart from the fallback's "Error
        // (AssetFileDescriptor)" label in analytics.
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
