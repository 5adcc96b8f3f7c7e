package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239935_TrackInfoMetadataCallback implements MetadataCallback {
  final Audio239935 activity;
  final AudioItem val$ai;
  
  Audio239935_TrackInfoMetadataCallback(Audio239935 paramAudioItem, AudioItem paramAi) {
    this.activity = paramAudioItem;
    this.val$ai = paramAi;
  }
  
  @Override
  public final void onMetadata(TrackMetadata trackMetadata_arg) {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.trackInfoTitle = this.val$ai.title;
    // Null metadata still opens the dialog with the title and description, and with artist, album
    // and year set to empty.
    if (trackMetadata_arg != null) {
      this.activity.trackInfoArtist = trackMetadata_arg.artist;
      this.activity.trackInfoAlbum = trackMetadata_arg.album;
      this.activity.trackInfoYear = trackMetadata_arg.year;
    } else {
    	this.activity.trackInfoArtist = "";
    	this.activity.trackInfoAlbum = "";
    	this.activity.trackInfoYear = "";
    }
    // This path never has a shoutcast value.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.val$ai.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    // Refreshed only after every field and showingTrackInfo are set.
    this.activity.refreshTrackInfoDialog();
    this.activity.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
