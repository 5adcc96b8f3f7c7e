/*
 * Receives the loaded tags for one item and copies them, with the item's title and description,
 * into its Audio239177's track-info fields before showing dialog 2 and logging the MediaMetadata
 * event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239177_TrackInfoMetadataCallback
implements MetadataCallback {

    final Audio239177 audio;
    final AudioItem item;

    Audio239177_TrackInfoMetadataCallback (Audio239177 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        audio.removeDialog(3);
        audio.stopGettingTrackInfo();
        audio.trackInfoTitle = item.title;
        // Without metadata, the track info shows empty fields.
        if (trackMetadata != null) {
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
            audio.trackInfoYear = trackMetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.createTrackInfoDialog();
        audio.showingTrackInfo = true;
        // Here hideSleepInfo runs after the dialog is built, where the fallback runnable calls it
        // before any field is set.
        audio.hideSleepInfo();
        audio.showDialog(2);
        Analytics.logEvent("Audio",
                "Show Track Info",
                "MediaMetadata");
    }

}
