package com.dalvitix.dev18.hebrewaudiobible;

/**
 * A listener for StreamMetadata
 */
final class TrackInfoResultListener implements StreamMetadataFetcher.ResultListener {
    final Audio41103 activity;
    final AudioItem item;

    TrackInfoResultListener(Audio41103 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int status) {
        // Only codes -3 and -1 keep the stream's URL in lastBadHtml; other error codes change
        // nothing here.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            // make the URL available to other methods
            activity.lastBadHtml = url;
        }
    }
}
