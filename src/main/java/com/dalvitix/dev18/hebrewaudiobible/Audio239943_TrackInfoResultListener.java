package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Delivers the metadata fetch result for one track to the activity.
 */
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
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastInvalidHtml. Other errors are dropped.
        if (code == -3 || code == -1) {
            activity.lastInvalidHtml = message;
        }
    }

    final Audio239943 activity;
    final AudioItem item;
}
