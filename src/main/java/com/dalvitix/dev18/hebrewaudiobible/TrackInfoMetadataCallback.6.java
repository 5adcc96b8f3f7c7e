/*
 * Fills the owner's track-info fields once metadata loading ends. Artist, album and year come from
 * the metadata and are blanked when it is null; the title and description always come from the
 * item. It then refreshes the panel, marks the info as showing, prepares and shows the dialog, and
 * logs the event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback
{
    final AudioItem item;
    final Audio239199 owner;

    TrackInfoMetadataCallback(Audio239199 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        owner.trackInfoTitle = item.title;

        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else	{
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // This path always clears the stream field, whether or not metadata arrived.
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoPanel();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
