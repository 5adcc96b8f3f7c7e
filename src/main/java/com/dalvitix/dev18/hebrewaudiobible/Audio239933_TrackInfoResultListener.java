package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Forwards a metadata result for item to outer through showTrackInfo.
 */
final class Audio239933_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio239933 outer;
    final AudioItem item;

    Audio239933_TrackInfoResultListener(Audio239933 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onSuccess(StreamMetadata streamInfo) {
        outer.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int status) {
        // Only these two codes keep the url in lastInvalidHtml. Other error codes are dropped.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            outer.lastInvalidHtml = url;
        }
    }
}
