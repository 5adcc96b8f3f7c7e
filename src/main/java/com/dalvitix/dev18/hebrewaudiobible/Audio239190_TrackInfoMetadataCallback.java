/*
 * Copies the loaded tags for one item, with its title and description, into its Audio239190's
 * track-info fields, then shows dialog 2 and logs the MediaMetadata event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239190_TrackInfoMetadataCallback implements MetadataCallback {
	final Audio239190 owner;
	final AudioItem item;
	
	Audio239190_TrackInfoMetadataCallback(Audio239190 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;		
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.removeDialog(3);
    	owner.clearTrackInfo();

		owner.trackInfoTitle = item.title;
		// Null metadata sets artist, album and year to empty strings; title and description come
		// from the item either way.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.applyTrackInfo();
		owner.showingTrackInfo = true;

    	owner.refreshTrackInfoViews();
		owner.showDialog(2);

		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
