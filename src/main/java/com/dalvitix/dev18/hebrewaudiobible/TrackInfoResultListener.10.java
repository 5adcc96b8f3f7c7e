package com.dalvitix.dev18.hebrewaudiobible;

import com.dalvitix.dev18.hebrewaudiobible.MetadataFetchTask.ResultListener;

/**
 * Listener instance for {@link MetadataFetchTask} results.
 */
final class TrackInfoResultListener implements ResultListener {
    final Audio239952 activity;
    final AudioItem item;

    TrackInfoResultListener(Audio239952 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int status) {
        // Only these two codes keep the URL. Other codes are ignored, and nothing is
        // shown to the user.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            this.activity.lastBadPageHtml = url;
        }
    }
}
