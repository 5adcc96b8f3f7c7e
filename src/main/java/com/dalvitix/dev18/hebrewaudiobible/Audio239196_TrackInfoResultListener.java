/*
 * Relays the outcome of a MetadataFetchTask for one AudioItem to its Audio239196 owner. Success
 * hands that item and the stream metadata to showTrackInfo. Failure can at most set
 * owner.lastInvalidHtml.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239196_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio239196 owner;
    final AudioItem item;

    Audio239196_TrackInfoResultListener (final Audio239196 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onSuccess(final StreamMetadata metadata) {
        // Success never touches lastInvalidHtml, so a url kept from an earlier error stays set.
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only these two codes keep the URL in lastInvalidHtml; other errors are dropped.
        if (code == MetadataFetchTask.ERROR_NOT_SHOUTCAST || code == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            owner.lastInvalidHtml = url;
        }
    }
}
