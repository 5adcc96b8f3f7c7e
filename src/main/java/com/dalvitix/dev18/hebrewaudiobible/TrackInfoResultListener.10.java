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
    public final void onError(String htmlContent, int errorCode) {
        // Only error codes -3 and -1 keep the page HTML. Other codes are ignored, and nothing is
        // shown to the user.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadPageHtml = htmlContent;
        }
    }
}
