package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239193_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final /* synthetic */ Audio239193 activity;
    final /* synthetic */ AudioItem ItemName;

    Audio239193_TrackInfoResultListener(Audio239193 item239193, AudioItem ItemParam) {
		activity = item239193;
		ItemName = ItemParam;
	}

    @Override
    public final void onSuccess(StreamMetadata result) {
        activity.loadTrackInfo(ItemName, result);
    }

    @Override
    public final void onError(String errorMsg, int streamNum) {
        // Only stream numbers -3 and -1 keep the error text; errors for any other stream are
        // dropped.
        if (streamNum == -3 || streamNum == -1)
            activity.lastInvalidPageHtml = errorMsg;
    }
}
