/*
 * Takes the result of a track metadata read and shows it in the track-info dialog (id 2), after
 * the progress dialog (id 3) is dismissed. Title and description come from the item; artist, album
 * and year come from the metadata.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41105_TrackInfoMetadataCallback implements MetadataCallback {
    final Audio41105 audio;
    final AudioItem item;


    Audio41105_TrackInfoMetadataCallback(Audio41105 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        audio.removeDialog(3);
        audio.hideTrackInfoProgress();
        audio.trackInfoTitle = item.title;
        // A null result is allowed: artist, album and year are left empty and the dialog still
        // opens.
        if(metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.populateTrackInfo();
        audio.showingTrackInfo = true;
        audio.clearTrackInfoViews();
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
