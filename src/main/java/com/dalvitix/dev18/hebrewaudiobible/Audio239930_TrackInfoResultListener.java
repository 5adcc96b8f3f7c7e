/*
 * Routes a MetadataFetchTask result for one AudioItem back to the Audio239930 activity. Success
 * goes to showTrackInfo with the item kept from construction. An error can at most record the URL
 * in lastInvalidTrackUrl and never shows anything.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239930_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio239930 owner;
    final AudioItem item;

    Audio239930_TrackInfoResultListener(final Audio239930 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata streamMetadata) {
        this.owner.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String url, final int status) {
        // Only these two codes record the URL on the activity; other error codes are ignored.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            this.owner.lastInvalidTrackUrl = url;
        }
    }
}
