package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239190_TrackInfoFallbackRunnable implements Runnable {
	final Audio239190 owner;
	final AudioItem item;
	
	Audio239190_TrackInfoFallbackRunnable(Audio239190 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;		
	}
	
	@Override
	public final void run() {
		// Shows the same track info with only the item's title and description. Unlike the
		// metadata callback, refreshTrackInfoViews runs before the fields are set.
		owner.removeDialog(3);
    	owner.clearTrackInfo();
    	owner.refreshTrackInfoViews();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);

		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
