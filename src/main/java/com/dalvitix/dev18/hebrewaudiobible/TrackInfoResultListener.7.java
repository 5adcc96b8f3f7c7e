/*
 * Forwards StreamMetadataFetcher results to the activity. Received metadata goes to loadTrackInfo
 * together with the AudioItem this listener was built with, while an error can at most record the
 * failing url in lastBadHtml and shows nothing to the user.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoResultListener implements StreamMetadataFetcher.ResultListener {
    final Audio239932 activity;
    final AudioItem audioItem;

    TrackInfoResultListener(Audio239932 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata metadata) {
        activity.loadTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onError(String url, int status) {
        // Only these two errors keep the url; other codes leave lastBadHtml as it was.
        if(status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            activity.lastBadHtml = url;
        }
    }
}
