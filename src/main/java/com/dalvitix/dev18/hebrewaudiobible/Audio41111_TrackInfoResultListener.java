/*
 * Listener for a stream-metadata fetch. A result is passed, with the item stored at construction,
 * to the activity's showTrackInfo. ERROR_NOT_SHOUTCAST or ERROR_NO_STATUS_PAGE puts the failing
 * URL in lastBadPageHtml.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41111_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final AudioItem item;
    final Audio41111 activity;

    Audio41111_TrackInfoResultListener(Audio41111 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the stream's URL on the activity; other codes are dropped.
        if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            activity.lastBadPageHtml = url;
        }
    }
}
