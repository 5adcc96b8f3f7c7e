package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239193_TrackInfoMetadataCallback implements MetadataCallback {
    final /* synthetic */ Audio239193 activity;
    final /* synthetic */ AudioItem ItemName;

    Audio239193_TrackInfoMetadataCallback(Audio239193 item239193, AudioItem itemParam) {
		this.activity = item239193;
		ItemName = itemParam;
	}

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is removed before the track-info fields are filled and dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = ItemName.title;
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = ItemName.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoViews();
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
