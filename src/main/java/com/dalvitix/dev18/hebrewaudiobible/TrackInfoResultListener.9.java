/*
 * Passes fetched stream metadata for one item to showTrackInfo, and on some errors records the
 * failing URL in lastBadHtml.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio239951 outer;
    final AudioItem item;

    TrackInfoResultListener(Audio239951 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int status) {
        // Any other error status leaves lastBadHtml unchanged.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            this.outer.lastBadHtml = url;
        }
    }
}
