/*
 * Passes a finished download to audio.showTrackInfo for the item.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoLoadCallback implements Downloader.LoadCallback {
	final Audio239950 audio; 
	final AudioItem item;
	TrackInfoLoadCallback(Audio239950 audio, AudioItem item){
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onResult(final DownloadResult result) {
		audio.showTrackInfo(item, result);
	}
	@Override
	public final void onError(
			String url,
			int status) {
		// Only these two MetadataFetchTask codes record the failing URL in lastInvalidHtmlUrl; any
		// other error code is ignored.
		if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST
			|| status == MetadataFetchTask.ERROR_NO_STATUS_PAGE
		) {
			audio.lastInvalidHtmlUrl = url;
		}
	}
}
