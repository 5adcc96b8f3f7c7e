/*
 * Takes the tags read for one playlist item and shows them on Audio239936. Dialog 3 is removed and
 * the track info cleared. Title and description come from the item, artist, album and year from
 * the metadata, and the stream text is always blank. After applyTrackInfo, the info is marked
 * showing, views refresh, dialog 2 opens and MediaMetadata is logged.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239936_TrackInfoMetadataCallback implements MetadataCallback {
    final Audio239936 audio;
    final AudioItem track;
    
    Audio239936_TrackInfoMetadataCallback(final Audio239936 audio, final AudioItem track) {
        super();
        this.audio = audio;
        this.track = track;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackTitle = this.track.title;
        // A null result still opens dialog 2, with artist, album and year empty.
        if (metadata != null) {
            this.audio.trackArtist = metadata.artist;
            this.audio.trackAlbum = metadata.album;
            this.audio.trackYear = metadata.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.track.description;
        this.audio.applyTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.refreshTrackInfoViews();
        this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
