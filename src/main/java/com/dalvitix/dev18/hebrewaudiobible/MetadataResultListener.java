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
	 * Only error values -3 and -1 store the returned string in mLastBad7Html; all other errors are
	 * ignored.
	 */
	@Override
	public final void onError(String code, int error) {
		switch (error) {
			case -3:
			case -1:
				this.audio.mLastBad7Html = code;
				break;
		}	
	}
}
