/*
 * Passes a MetadataFetchTask result for one bound audio item back to the activity. On success, the
 * item and its stream metadata go to showStreamTrackInfo. On an error, the failing url may be
 * recorded.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239907_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio239907 activity;
    final AudioItem audioItem;

    Audio239907_TrackInfoResultListener(Audio239907 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onSuccess(StreamMetadata result) {
        // The item is supplied here because the result itself is not tied to an item.
        this.activity.showStreamTrackInfo(this.audioItem, result);
    }

    @Override
    public final void onError(String url, int status) {
        // Only these two codes keep the url. Any other code is ignored.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            this.activity.lastBadInfoHtml = url;
        }
    }
}
