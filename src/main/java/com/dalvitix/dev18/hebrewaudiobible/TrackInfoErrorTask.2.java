/*
 * Shows the track info dialog for one AudioItem when no metadata is available, filling only the
 * title and description from the item and blanking the other fields.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoErrorTask implements Runnable {
	final Audio239897 audio;
	final AudioItem item;
	
	TrackInfoErrorTask(Audio239897 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		
		Audio239897.resetTrackInfoViews(this.audio);
		// Here the view is prepared before the fields are set, the reverse of TrackInfoCallback.
		Audio239897.prepareTrackInfoView(this.audio);
		this.audio.trackInfoTitle = this.item.c;
		this.audio.trackInfoArtist = this.audio.trackInfoAlbum
				= this.audio.trackInfoYear = this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.d;
		Audio239897.updateTrackInfoText(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
		
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");			
	}
}
