package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239189$17 implements MetadataCallback
{
    final Audio239189 activity;
    final AudioItem item;

    Audio239189$17(final Audio239189 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata md) {
        this.activity.removeDialog(3);
        Audio239189.access$4500(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (md != null) {
            this.activity.trackInfoArtist = md.artist;
            this.activity.trackInfoAlbum = md.album;
            this.activity.trackInfoYear = md.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio239189.access$4300(this.activity);
        this.activity.showingTrackInfo = true;
        Audio239189.access$4700(this.activity);
        this.activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
