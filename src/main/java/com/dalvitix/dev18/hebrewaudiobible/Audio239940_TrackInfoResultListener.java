/*
 * Routes a stream metadata fetch result for one item back to the activity. A success shows the
 * track info, and two error codes record the URL.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239940_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio239940 activity;
    final AudioItem item;
    
    Audio239940_TrackInfoResultListener(Audio239940 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int status) {
        // Any other error code leaves lastBadInfoUrl as it was.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            activity.lastBadInfoUrl = url;
        }
    }
}
