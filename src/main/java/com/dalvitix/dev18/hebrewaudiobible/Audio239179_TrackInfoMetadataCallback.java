package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239179_TrackInfoMetadataCallback implements MetadataCallback {
	final /* synthetic */ Audio239179 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio239179_TrackInfoMetadataCallback(final Audio239179 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		// Every trackInfo field is reassigned before showDialog(2), so none keeps a value from an
		// earlier track.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
		// Without metadata, artist, album and year become empty strings instead of null.
		if((trackMetadata != null)) {
			this.this$0.trackInfoArtist = trackMetadata.artist;
			this.this$0.trackInfoAlbum = trackMetadata.album;
			this.this$0.trackInfoYear = trackMetadata.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Always cleared on this path.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.applyTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.refreshTrackInfoViews();
		this.this$0.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
