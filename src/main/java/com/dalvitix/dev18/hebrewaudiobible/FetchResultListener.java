/*
 * Handles the result of a metadata fetch for one audio item. On success it has the owner show
 * track info for that item; on either of the two listed error codes it stores the failing URL in
 * the owner's lastInvalidInfoUrl, and it ignores other errors.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class FetchResultListener implements MetadataFetchTask.ResultListener {
    final Audio239183 owner;
    final AudioItem item;
    FetchResultListener(Audio239183 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int status) {
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            owner.lastInvalidInfoUrl = url;
        }
    }
}
