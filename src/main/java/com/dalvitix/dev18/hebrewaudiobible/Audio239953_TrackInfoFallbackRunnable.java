package com.dalvitix.dev18.hebrewaudiobible;

/* Show the track info without metadata. */
final class Audio239953_TrackInfoFallbackRunnable implements Runnable {

final Audio239953 this$0;
final AudioItem item;

Audio239953_TrackInfoFallbackRunnable(Audio239953 activity, AudioItem audioItem)
    {
        this.this$0 = activity;
        this.item = audioItem;
    }


@Override
public final void run()
    {
        // Hide the loading dialog.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        // This is the same display as the metadata callback, but the artist, album and year are
        // always empty.
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // The analytics label tells this path apart from the one with metadata.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
