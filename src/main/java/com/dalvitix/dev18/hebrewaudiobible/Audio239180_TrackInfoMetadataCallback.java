/*
 * Fills its Audio239180's track-info fields from the loaded tags and the item's title and
 * description, then shows dialog 2 and logs the MediaMetadata event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239180_TrackInfoMetadataCallback implements MetadataCallback{
	final Audio239180 outer;
	final AudioItem item;

	Audio239180_TrackInfoMetadataCallback(Audio239180 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
    
		// Without tags the three fields are set to empty strings, so none of them stays null or
		// keeps an earlier track's value.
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
    
		outer.applyTrackInfo();
    
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoViews();
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	
	}

}
