/*
 * Fills the outer activity's track fields from tags read for an item, then closes dialog 3 and
 * shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from the metadata, or are empty strings when it is null. updateTrackInfoViews and
 * prepareTrackInfoDialog run only after every field is set, followed by a MediaMetadata analytics
 * event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239947_TrackInfoMetadataCallback implements MetadataCallback {
	final Audio239947 outer;
	final AudioItem item;
	
	Audio239947_TrackInfoMetadataCallback(Audio239947 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			outer.trackInfoArtist = trackMetadata.artist;
			outer.trackInfoAlbum = trackMetadata.album;
			outer.trackInfoYear = trackMetadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
