/*
 * Bridges a stream status fetch back to the owner: success calls showTrackInfo with the item, and
 * only ERROR_NOT_SHOUTCAST or ERROR_NO_STATUS_PAGE errors store the URL in lastHtmlUrl. Other
 * errors do nothing.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41094_TrackInfoResultListener implements MetadataFetchTask.ResultListener {

    final Audio41094 owner;
    final AudioItem item;

    Audio41094_TrackInfoResultListener(Audio41094 owner, AudioItem item) {
        this.owner = owner;

        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            this.owner.lastHtmlUrl = url;
        }
    }
}
