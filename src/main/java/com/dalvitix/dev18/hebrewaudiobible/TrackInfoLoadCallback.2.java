/*
 * Receives stream metadata results for one item. Success passes the activity, item and metadata to
 * Audio239182.showTrackInfo; an error only records the URL for two error codes.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoLoadCallback implements StreamMetadataLoader.ResultListener {
    final Audio239182 activity;
    final AudioItem item;
    TrackInfoLoadCallback(Audio239182 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata streamMetadata) {
        Audio239182.showTrackInfo(activity, item, streamMetadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only not-shoutcast and no-status-page errors store the URL in lastBadTrackInfoUrl; other
        // error codes are ignored.
        if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            activity.lastBadTrackInfoUrl = url;
        }
    }
}
