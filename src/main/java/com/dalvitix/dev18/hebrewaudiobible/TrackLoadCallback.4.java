package com.dalvitix.dev18.hebrewaudiobible;

final class TrackLoadCallback implements MetadataFetchTask.LoadCallback {

	final Audio239948 audio;
	final AudioItem item;

	TrackLoadCallback(final Audio239948 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final DownloadResult downloadResult) {
		audio.setAndSaveMediaInfoFromHebrew(item, downloadResult);
	}

	/**
	 * Only these two codes keep the URL in lastBadHtml; any other error is ignored.
	 */
	@Override
	public final void onError(final String url, final int status) {
		if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST
				|| status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
			audio.lastBadHtml = url;
		}
	}
}
