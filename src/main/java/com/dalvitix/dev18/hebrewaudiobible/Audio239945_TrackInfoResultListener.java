package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239945_TrackInfoResultListener implements MetadataFetchTask.ResultListener {

	final Audio239945 outer;
	final AudioItem item;

	Audio239945_TrackInfoResultListener(Audio239945 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onSuccess(StreamMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String errorResponse, int callbackErrorCode) {
		// Only error codes -3 and -1 keep the response text. Other codes are ignored.
		if ((callbackErrorCode == -3) || (callbackErrorCode == -1)) {
			outer.lastPageHtml = errorResponse;
		}
	}
}
