package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoLoadCallback implements Downloader.LoadCallback {
	final Audio239950 audio; 
	final AudioItem item;
	TrackInfoLoadCallback(Audio239950 houseStudy, AudioItem item){
		this.audio = houseStudy;
		this.item = item;
	}
	@Override
	public final void onResult(final DownloadResult result) {
		audio.showTrackInfo(item, result);
	}
	@Override
	public final void onError(
			String lastUrl,
			int errorCode) {
		// Only these two codes record the URL; any other code leaves lastInvalidHtmlUrl unchanged
		// and shows nothing.
		if (errorCode == -3
			|| errorCode == -1
		) {
			audio.lastInvalidHtmlUrl = lastUrl;
		}
	}
}
