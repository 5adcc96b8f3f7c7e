/*
 * Passes a fetched stream-metadata result, with the item stored at construction, to the owner's
 * showTrackInfo. On failure, ERROR_NOT_SHOUTCAST and ERROR_NO_STATUS_PAGE put the URL in
 * lastInvalidHtml.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41112_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio41112 owner;
    final AudioItem item;

    Audio41112_TrackInfoResultListener(Audio41112 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void onSuccess(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the stream's URL; all other errors are dropped.
        if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            owner.lastInvalidHtml = url;
        }
    }
}
