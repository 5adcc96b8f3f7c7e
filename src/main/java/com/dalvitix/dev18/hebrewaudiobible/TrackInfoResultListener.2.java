package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Forwards fetched stream metadata to the owner. On errors, the owner keeps only the URL.
 */
final class TrackInfoResultListener implements StreamMetadataFetcher.ResultListener {
    final Audio239187 owner;
    final AudioItem item;

    TrackInfoResultListener(final Audio239187 owner, final AudioItem item) {
        this.owner = owner; this.item = item;
    }

    @Override
    public final void onResult(final StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only these two codes keep the URL. Every other code is ignored.
        if (code == MetadataFetchTask.ERROR_NOT_SHOUTCAST || code == MetadataFetchTask.ERROR_NO_STATUS_PAGE) owner.lastTrackInfoHtml = url;
    }
}
