/*
 * Fills the track-info fields of an Audio239950 from the item and the received metadata, then
 * refreshes the views, shows the track-info dialog and logs an analytics event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackMetadataCallback implements MetadataCallback {
	final Audio239950 audio; 
	final AudioItem item;
	TrackMetadataCallback(Audio239950 audio, AudioItem item){
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.resetTrackInfoState();
		audio.trackInfoTitle = item.title;
		// Null metadata sets artist, album and year to empty strings; the title and description
		// still come from the item.
		if (metadata!=null){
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
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.hideTrackInfoViews();
		audio.showDialog(2);
		Analytics.logEvent(
				"Audio",
				"Show Track Info",
				"MediaMetadata");
	}
}
