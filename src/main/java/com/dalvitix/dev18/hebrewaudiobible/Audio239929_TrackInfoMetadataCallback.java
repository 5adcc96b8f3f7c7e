/*
 * Turns a finished metadata read into the track-info dialog of the owning activity. The title and
 * description always come from the item captured at construction. Artist, album and year come from
 * the metadata, and the shoutcast text is blanked. The fields are applied before the views refresh
 * and dialog 2 opens.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239929_TrackInfoMetadataCallback implements MetadataCallback {

    final Audio239929 owner;

    final AudioItem item;

    Audio239929_TrackInfoMetadataCallback(Audio239929 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null metadata result blanks artist, album and year, so no value from an earlier track
        // stays in those fields.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        // Set before refreshTrackInfoViews(), so the views reflect the shown state.
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoViews();
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
