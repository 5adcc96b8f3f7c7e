/*
 * Result listener for a metadata fetch that shows the track info on success and records the URL
 * for two specific error codes.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackLoadResultListener implements MetadataFetchTask.ResultListener {
    final Audio41113 owner;
    final AudioItem item;

    TrackLoadResultListener(Audio41113 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata streamMetadata) {
        owner.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String url, int status) {
        // Only these two codes store the URL in lastCheckedUrl; any other error code leaves it
        // unchanged.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            owner.lastCheckedUrl = url;
        }
    }
}
