package com.dalvitix.dev18.hebrewaudiobible;

/* Show the track info without metadata. */
final class Audio239953$18 implements Runnable {

final Audio239953 this$0;
final AudioItem item;

Audio239953$18(Audio239953 activity, AudioItem audioItem)
    {
        this.this$0 = activity;
        this.item = audioItem;
    }


@Override
public final void run()
    {
        // Hide the loading dialog.
        this.this$0.removeDialog(3);
        Audio239953.access$4500(this.this$0);
        Audio239953.access$4700(this.this$0);
        // This is the same display as the metadata callback, but the artist, album and year are
        // always empty.
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio239953.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // The analytics label tells this path apart from the one with metadata.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
