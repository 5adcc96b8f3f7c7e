/*
 * Copies a loaded track's tags, with the item's title and description, into its Audio239179's
 * track-info fields, then shows dialog 2 and logs the MediaMetadata event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239179_TrackInfoMetadataCallback implements MetadataCallback {
	final Audio239179 owner;
	final AudioItem item;

	Audio239179_TrackInfoMetadataCallback(Audio239179 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null or an
		// earlier value.
		if((trackMetadata != null)) {
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		// refreshTrackInfoViews comes after applyTrackInfo and the showing flag here.
		owner.refreshTrackInfoViews();
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
