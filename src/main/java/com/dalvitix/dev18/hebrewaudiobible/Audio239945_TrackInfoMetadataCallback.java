/*
 * Fills the outer activity's track fields once an item's tags have been read, then closes dialog 3
 * and shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from the metadata, or are empty when the metadata is null. The dialog is prepared only after
 * every field is set, and a MediaMetadata event is logged.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239945_TrackInfoMetadataCallback implements MetadataCallback {

	final Audio239945 outer;
	final AudioItem item;

	Audio239945_TrackInfoMetadataCallback(Audio239945 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {

		outer.removeDialog(3);
		outer.resetTrackInfo();

		outer.trackTitle = item.title;
		if (metadata != null) {
			outer.trackArtist = metadata.artist;
			outer.trackAlbum = metadata.album;
			outer.trackYear = metadata.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);

		// record track info
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
