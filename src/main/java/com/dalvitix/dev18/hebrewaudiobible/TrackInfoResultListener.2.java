package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Forwards fetched stream metadata to the owner. On errors, the owner keeps only the error HTML.
 */
final class TrackInfoResultListener implements StreamMetadataFetcher.ResultListener {
    final Audio239187 owner;
    final AudioItem item;

    TrackInfoResultListener(final Audio239187 owner, final AudioItem item) {
        this.owner = owner; this.item = item;
    }

    @Override
    public final void onResult(final StreamMetadata p) {
        owner.showTrackInfo(item, p);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only codes -3 and -1 keep the HTML. Every other code is ignored.
        if (code == -3 || code == -1) owner.lastTrackInfoHtml = html;
    }
}
