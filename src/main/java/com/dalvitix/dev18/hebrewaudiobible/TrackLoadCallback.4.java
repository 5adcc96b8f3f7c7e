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
	 * Only codes -3 and -1 keep the page in lastBadHtml; any other error is ignored.
	 */
	@Override
	public final void onError(final String html, final int errorCode) {
		if (errorCode == -3
				|| errorCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
