package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Forwards metadata fetch results for the one item captured at construction.
 */
final class Audio41094_TrackInfoResultListener implements MetadataFetchTask.ResultListener {

    final Audio41094 this$0;
    final AudioItem val$item;

    Audio41094_TrackInfoResultListener(Audio41094 audio41094, AudioItem audioitem) {
        this.this$0 = audio41094;

        this.val$item = audioitem;
    }

    @Override
    public final void onSuccess(StreamMetadata result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String sUrl, int errorCode) {
        // Only error codes -3 and -1 record the failing URL in lastHtmlUrl; other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastHtmlUrl = sUrl;
        }
    }
}
