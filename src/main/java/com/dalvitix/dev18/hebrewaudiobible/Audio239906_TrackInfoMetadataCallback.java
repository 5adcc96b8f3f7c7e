/*
 * Turns a metadata result into the owner's track-info fields. Title and description come from the
 * item, and artist, album and year come from the metadata or are blank. It then applies them,
 * marks the info as showing, refreshes the views and replaces dialog 3 with dialog 2.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class

Audio239906_TrackInfoMetadataCallback implements MetadataCallback {

    final Audio239906 audio;
    final AudioItem item;

    Audio239906_TrackInfoMetadataCallback(Audio239906 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year.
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
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        // The refresh follows the flag and the applied fields, so the views get this track's
        // values.
        audio.refreshTrackInfoViews();
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
