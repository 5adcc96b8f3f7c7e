/*
 * Receives metadata for one AudioItem and shows it in Audio239897's track info dialog, removing
 * dialog 3 and showing dialog 2. The activity's track info fields are filled from the item and the
 * metadata before the text is refreshed and the dialog shown.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoCallback implements MetadataCallback {
	final Audio239897 audio;
	final AudioItem item;
	
	TrackInfoCallback(Audio239897 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.audio.removeDialog(3);
		
		Audio239897.resetTrackInfoViews(this.audio);
		this.audio.trackInfoTitle = this.item.c;
		// Null metadata still shows the dialog, with artist, album and year left blank.
		if (metadata != null) {
			this.audio.trackInfoArtist = metadata.artist;
			this.audio.trackInfoAlbum = metadata.album;
			this.audio.trackInfoYear = metadata.year;
		} else {
			this.audio.trackInfoArtist = this.audio.trackInfoAlbum
					= this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.d;
		Audio239897.updateTrackInfoText(this.audio);
		this.audio.showingTrackInfo = true;
		Audio239897.prepareTrackInfoView(this.audio);
		this.audio.showDialog(2);
			
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");			
	}
}
