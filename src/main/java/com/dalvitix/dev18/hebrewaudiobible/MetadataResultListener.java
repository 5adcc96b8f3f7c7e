package com.dalvitix.dev18.hebrewaudiobible;

final class MetadataResultListener implements MetadataFetchTask.ResultListener {
	final Audio239897 audio;
	final AudioItem item;

	MetadataResultListener(Audio239897 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onSuccess(StreamMetadata data) {
		this.audio.showTrackInfo(this.item, data);
	}
	
	/**
	 * Only ERROR_NOT_SHOUTCAST and ERROR_NO_STATUS_PAGE store the url in mLastBad7Html; all other
	 * errors are ignored.
	 */
	@Override
	public final void onError(String url, int status) {
		switch (status) {
			case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
			case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
				this.audio.mLastBad7Html = url;
				break;
		}	
	}
}
