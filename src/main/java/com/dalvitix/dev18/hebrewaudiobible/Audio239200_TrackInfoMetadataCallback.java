/*
 * Copies loaded TrackMetadata and one AudioItem into the owner's track fields, then opens dialog 2
 * and logs it under the MediaMetadata label.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239200_TrackInfoMetadataCallback implements MetadataCallback {
	final Audio239200 activity;
	final AudioItem track;
	
	Audio239200_TrackInfoMetadataCallback(Audio239200 audio, AudioItem item) {
		this.activity = audio;
		this.track = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Removes dialog 3 and clears the fields before they are filled, so nothing from an
		// earlier track remains.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackTitle = this.track.title;
		// Null metadata still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (metadata != null) {
			activity.trackArtist = metadata.artist;
			activity.trackAlbum = metadata.album;
			activity.trackYear = metadata.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";				
		}
        // The shoutcast field is blanked on this path whatever the metadata holds.
        activity.trackShoutcast = "";
        activity.trackDescription = this.track.description;
		activity.applyTrackInfo();
		// The flag is set and applyTrackInfo has run before refreshTrackInfoViews, which is the
		// reverse of the fallback runnable's order.
		activity.showingTrackInfo = true;
		activity.refreshTrackInfoViews();
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
