package com.dalvitix.dev18.hebrewaudiobible;

/**
 * An object for being notified on track metadata being retrieved, to then display track information.
 */
final class TrackLoadCallback implements MetadataFetchTask.ResultListener {

    final Audio239938 activity;
    final AudioItem item;

    TrackLoadCallback(Audio239938 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int status) {
        // Only these two status codes keep the URL in lastBadHtml. Any other error is
        // dropped without notifying the activity.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST
                || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            activity.lastBadHtml = url;
        }
    }
}
