/*
 * Receives loaded track metadata for one item and shows it in the track info dialog, taking title
 * and description from the item and artist, album and year from the metadata, then logs a
 * MediaMetadata event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41104_TrackInfoMetadataCallback implements MetadataCallback {
	final Audio41104 audio;
	final AudioItem item;
	Audio41104_TrackInfoMetadataCallback(Audio41104 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		//Dismiss the loading... dialog
		audio.removeDialog(3);
		//Populate the trackInfo with this item's metadata
		audio.resetTrackInfoViews();
		audio.trackInfoTitle = item.title;
		// Null metadata is not treated as an error here, and the dialog still opens with those
		// three fields empty.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfoViews();
		//Show the track info dialog
		audio.showingTrackInfo = true;
		audio.updateTrackInfoLayout();
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
