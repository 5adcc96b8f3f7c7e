package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Metadata is passed straight to showTrackInfo.
 */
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
    public final void onError(String proxyUrl, int errorCode) {
        // Only error codes -3 and -1 record proxyUrl; other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBadHtml = proxyUrl;
        }
    }
}
