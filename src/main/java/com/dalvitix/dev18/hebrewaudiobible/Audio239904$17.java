package com.dalvitix.dev18.hebrewaudiobible;

// Referenced classes of package com.dalvitix.dev18.hebrewaudiobible:
//            Audio239904, AudioItem, MetadataCallback

final class Audio239904$17 implements MetadataCallback {
    final Audio239904 this_0;
    final AudioItem item;

    Audio239904$17(Audio239904 audio239904, AudioItem audioitem) {
        super();
        this_0 = audio239904;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        this_0.removeDialog(3);
        Audio239904.access$4500(this_0);
        this_0.infoTitle = item.title;
        // Null metadata still opens the info dialog, with blank artist, album and genre so values
        // from an earlier track don't linger.
        if (trackmetadata != null) {
            this_0.infoArtist = trackmetadata.artist;
            this_0.infoAlbum = trackmetadata.album;
            this_0.infoGenre = trackmetadata.genre;
        } else {
            this_0.infoArtist = "";
            this_0.infoAlbum = "";
            this_0.infoGenre = "";
        }
        // The comment is always cleared, and the description comes from the item, not from the
        // metadata.
        this_0.infoComment = "";
        this_0.infoDescription = item.description;
        Audio239904.access$4300(this_0);
        this_0.showingTrackInfo = true;
        Audio239904.access$4700(this_0);
        this_0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
