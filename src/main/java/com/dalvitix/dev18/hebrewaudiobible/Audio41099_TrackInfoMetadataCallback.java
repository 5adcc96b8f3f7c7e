/*
 * Receives loaded track metadata for one item, replaces the progress dialog with the track info
 * dialog, and logs the event. The item supplies title and description, and the metadata, when
 * present, supplies artist, album and year.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41099_TrackInfoMetadataCallback implements MetadataCallback {

	Audio41099_TrackInfoMetadataCallback(Audio41099 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.removeDialog(Audio41099.DIALOG_GETTING_TRACK_INFO_ID);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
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
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoViews();
		audio.showDialog(Audio41099.DIALOG_TRACK_INFO_ID);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	final Audio41099 audio;
	final AudioItem item;
}
