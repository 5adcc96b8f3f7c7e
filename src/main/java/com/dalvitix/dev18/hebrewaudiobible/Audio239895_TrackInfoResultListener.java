/*
 * Receives the outcome of a MetadataFetchTask for one item. On success the item and its stream
 * metadata go to the owner's showTrackInfoDialog, and an error may record the url.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239895_TrackInfoResultListener
        implements MetadataFetchTask.ResultListener {
    final Audio239895 owner;
    final AudioItem item;

    Audio239895_TrackInfoResultListener(Audio239895 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata streamMetadata) {
        // The item captured at construction is passed on, so the result is shown against the item
        // that started the fetch.
        owner.showTrackInfoDialog(item, streamMetadata);
    }

    @Override
    public final void onError(String url, int status) {
        // Only these two codes keep the url in lastBadPageHtml. Other codes leave it unchanged.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            owner.lastBadPageHtml = url;
        }
    }
}
