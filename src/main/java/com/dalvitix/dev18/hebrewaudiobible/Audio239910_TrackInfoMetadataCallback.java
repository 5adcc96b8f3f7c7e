/*
 * Fills the activity's track-info fields when a metadata read finishes, then shows dialog 2. Title
 * and description come from the captured item. Artist, album and year come from the metadata, or
 * are blank when it is null, and the shoutcast text is always blank. applyTrackInfo runs after
 * every field is set, and showingTrackInfo is set before refreshTrackInfoViews so the refresh sees
 * the dialog as shown.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239910_TrackInfoMetadataCallback implements MetadataCallback {
	Audio239910_TrackInfoMetadataCallback(final Audio239910 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
            audio.trackInfoYear = trackMetadata.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoViews();
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio239910 audio;
    final AudioItem item;
}
