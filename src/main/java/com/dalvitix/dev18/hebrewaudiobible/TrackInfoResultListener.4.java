/*
 * Passes downloaded metadata and its item to the activity's showTrackInfo. On an error, only the
 * two listed codes store the failing URL in lastInvalidUrl; all other errors are ignored.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio239191 activity;
    final AudioItem item;
    TrackInfoResultListener(final Audio239191 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override public final void onDownloaded(StreamMetadata metadata) { activity.showTrackInfo(item, metadata); }
    @Override public final void onError(final String invalidUrl, final int errorCode) {
        // Only these two error codes record the URL
        if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            activity.lastInvalidUrl = invalidUrl;
        }
    }
}
