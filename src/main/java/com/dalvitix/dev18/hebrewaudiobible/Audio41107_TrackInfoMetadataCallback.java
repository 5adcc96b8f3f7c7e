/*
 * Callback that, once track metadata has loaded, fills the activity's track info fields from the
 * item and the metadata, then shows the track info dialog and logs the result to analytics.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41107_TrackInfoMetadataCallback implements MetadataCallback {
    final Audio41107 audio;
    final AudioItem item;

    Audio41107_TrackInfoMetadataCallback(Audio41107 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. trackInfoTitle and trackInfoDescription always
     * come from the item, not from the metadata.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(3);

        audio.clearTrackInfo();

        audio.trackInfoTitle = item.title;

        // Null metadata leaves artist, album and year as empty strings rather than null, so the
        // dialog gets blank fields.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always blanked on this path, whether or not metadata arrived.
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;

        audio.refreshTrackInfoViews();
        audio.showDialog(2);

        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
