package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239953_TrackInfoMetadataCallback implements MetadataCallback {

final Audio239953 this$0;
final AudioItem item;

Audio239953_TrackInfoMetadataCallback(Audio239953 activity, AudioItem audioItem)
    {
        this.this$0 = activity;
        this.item = audioItem;
    }


@Override
public final void onMetadataLoaded(TrackMetadata trackMetadata)
    {
        // Hide the loading dialog.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.item.title;
        // If we got the metadata, then use it.
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        } else { // No metadata was returned, so use defaults.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoViews();
        // The flag is set before showDialog, so the dialog sees the track info as showing.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        // Display the track info.
        this.this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
