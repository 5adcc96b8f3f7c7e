/*
 * Receives the outcome of a MetadataFetchTask for one item: success passes the stream metadata and
 * the stored item to the activity's loadTrackInfo, while an error only records the URL for two
 * statuses.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239193_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio239193 activity;
    final AudioItem item;

    Audio239193_TrackInfoResultListener(Audio239193 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void onSuccess(StreamMetadata result) {
        activity.loadTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int status) {
        // Only these two statuses keep the URL; any other status is dropped.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
            activity.lastInvalidPageHtml = url;
    }
}
