package com.dalvitix.dev18.hebrewaudiobible;

// Referenced classes of package com.dalvitix.dev18.hebrewaudiobible:
//            Audio239904, AudioItem, MetadataCallback

final class Audio239904_TrackInfoMetadataCallback implements MetadataCallback {
    final Audio239904 this_0;
    final AudioItem item;

    Audio239904_TrackInfoMetadataCallback(Audio239904 audio239904, AudioItem audioitem) {
        super();
        this_0 = audio239904;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        this_0.removeDialog(3);
        this_0.clearTrackInfo();
        this_0.trackInfoTitle = item.title;
        // Null metadata still opens the info dialog, with blank artist, album and year so values
        // from an earlier track don't linger.
        if (trackmetadata != null) {
            this_0.trackInfoArtist = trackmetadata.artist;
            this_0.trackInfoAlbum = trackmetadata.album;
            this_0.trackInfoYear = trackmetadata.year;
        } else {
            this_0.trackInfoArtist = "";
            this_0.trackInfoAlbum = "";
            this_0.trackInfoYear = "";
        }
        // The comment is always cleared, and the description comes from the item, not from the
        // metadata.
        this_0.trackInfoShoutcast = "";
        this_0.trackInfoDescription = item.description;
        this_0.applyTrackInfo();
        this_0.trackInfoShowing = true;
        this_0.refreshTrackInfoViews();
        this_0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
