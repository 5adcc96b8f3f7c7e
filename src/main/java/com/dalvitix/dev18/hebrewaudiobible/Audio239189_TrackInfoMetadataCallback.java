/*
 * Handles loaded track metadata for Audio239189: it removes dialog 3, clears the old info, fills
 * the trackInfo fields from the item and the metadata, applies them, refreshes the views and shows
 * dialog 2, then logs the MediaMetadata label.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239189_TrackInfoMetadataCallback implements MetadataCallback
{
    final Audio239189 activity;
    final AudioItem item;

    Audio239189_TrackInfoMetadataCallback(final Audio239189 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // Null metadata gives empty artist, album and year, so the dialog shows blanks rather than
        // an earlier track's values.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is always blank on this path, whatever the metadata holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.applyTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfoViews();
        this.activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
