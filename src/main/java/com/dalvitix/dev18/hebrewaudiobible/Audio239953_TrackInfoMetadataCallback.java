/*
 * Receives the result of a metadata read for one item, fills the owner's track-info fields, shows
 * dialog 2 and logs the MediaMetadata label. Title and description come from the item in every
 * case; only artist, album and year depend on the metadata, and the stream status is always blank.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239953_TrackInfoMetadataCallback implements MetadataCallback {

final Audio239953 owner;
final AudioItem item;

Audio239953_TrackInfoMetadataCallback(Audio239953 activity, AudioItem audioItem)
    {
        owner = activity;
        this.item = audioItem;
    }


@Override
public final void onMetadataLoaded(TrackMetadata trackMetadata)
    {
        // Hide the loading dialog.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = this.item.title;
        // If we got the metadata, then use it.
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else { // No metadata was returned, so use defaults.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Called after every field is set, which is the reverse of the fallback runnable's order.
        owner.prepareTrackInfoDialog();
        // Display the track info.
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
