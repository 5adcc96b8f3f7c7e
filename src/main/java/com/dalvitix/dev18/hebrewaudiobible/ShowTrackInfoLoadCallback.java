/*
 * Metadata-fetch listener for one item. On success it hands the item and the result to
 * owner.showTrackInfo. On error it records the failing URL only for the not-Shoutcast and
 * no-status-page codes; all other codes are ignored.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class ShowTrackInfoLoadCallback implements MetadataFetchTask.ResultListener {
    final Audio41093 owner;
    final AudioItem item;

    ShowTrackInfoLoadCallback(
        Audio41093 owner,
        AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two error codes keep the URL
        if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
            owner.lastBadInfoUrl = url;
    }
}
