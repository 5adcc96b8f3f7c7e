/*
 * Receives the stream-metadata result for one item. Success passes the item and metadata to
 * Audio239943.showTrackInfo. An error with either listed code records the URL in lastInvalidHtml.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239943_TrackInfoResultListener implements MetadataFetchTask.ResultListener {

    Audio239943_TrackInfoResultListener(Audio239943 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onSuccess(StreamMetadata result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int status) {
        // Only these two codes keep the URL in lastInvalidHtml. Other errors are dropped.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            activity.lastInvalidHtml = url;
        }
    }

    final Audio239943 activity;
    final AudioItem item;
}
