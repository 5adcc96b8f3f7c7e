package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239947_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final Audio239947 outer;
	final AudioItem item;
	
	Audio239947_TrackInfoResultListener(Audio239947 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onSuccess(StreamMetadata result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int status) {
		// Only these two codes keep the rejected URL on the activity. Other errors leave
		// lastInvalidHtml unchanged.
		if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
			outer.lastInvalidHtml = url;
		}
	}
}
