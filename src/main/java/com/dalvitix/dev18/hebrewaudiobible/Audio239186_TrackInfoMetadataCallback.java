/*
 * Copies one item's loaded tags, title and description into its Audio239186's track fields, then
 * shows dialog 2 and logs the MediaMetadata event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239186_TrackInfoMetadataCallback implements MetadataCallback {
	final Audio239186 outer;
	final AudioItem item;

	Audio239186_TrackInfoMetadataCallback(Audio239186 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackTitle = item.title;
		// A null result blanks artist, album and year, and showDialog(2) is still reached.
		if (trackMetadata != null) {
			outer.trackArtist = trackMetadata.artist;
			outer.trackAlbum = trackMetadata.album;
			outer.trackYear = trackMetadata.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo =  true;
		// refreshTrackInfoViews comes after the fields are applied.
		outer.refreshTrackInfoViews();
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
