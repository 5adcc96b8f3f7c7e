/*
 * Handles a metadata result by dismissing dialog 3 and filling the owner's track info from the
 * item and, when given, the metadata, then shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

// implements MetadataCallback
final class Audio239955MetadataCallback
        implements MetadataCallback
{
    final Audio239955 owner;
    final AudioItem item;

    Audio239955MetadataCallback(Audio239955 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so the dialog still opens with the item's
        // title and description.
        if (metadata != null)
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else
            owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        // Called after updateTrackInfo, so the dialog is prepared once every field is set.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
