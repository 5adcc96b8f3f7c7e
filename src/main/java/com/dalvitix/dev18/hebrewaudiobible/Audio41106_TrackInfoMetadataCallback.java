/*
 * Turns loaded track tags into the owner's track-info dialog. It closes dialog 3, blanks the
 * owner's fields, and copies title and description from the item and artist, album and year from
 * the tags. It then applies them, refreshes the views and opens dialog 2.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41106_TrackInfoMetadataCallback implements MetadataCallback {
final Audio41106 owner;
final AudioItem item;

Audio41106_TrackInfoMetadataCallback(Audio41106 owner,
        AudioItem item) {
this.owner = owner;
this.item = item;
}

@Override
public final void onMetadataLoaded(TrackMetadata metadata) {
// dialog 3: refreshing track info
owner.removeDialog(3);
owner.clearTrackInfo();
owner.trackInfoTitle = item.title;
// A null result leaves the three tag fields as empty strings.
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
owner.showingTrackInfo = true;
owner.refreshTrackInfoViews();
// dialog 2: track info
owner.showDialog(2);
Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
}
}
