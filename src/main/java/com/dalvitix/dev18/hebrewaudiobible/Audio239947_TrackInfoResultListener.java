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
	public final void onError(String invalidHtml, int errorCode) {
		// Only codes -3 and -1 keep the rejected HTML on the activity. Other errors leave
		// lastInvalidHtml unchanged.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastInvalidHtml = invalidHtml;
		}
	}
}
