package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Listener bound to one AudioItem, which is passed on together with each result.
 */
final class Audio41112_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio41112 this$0;
    final AudioItem val$a;

    Audio41112_TrackInfoResultListener(Audio41112 audioItem, AudioItem audioitem) {
        this$0 = audioItem;
        val$a = audioitem;
    }

    public final void onSuccess(StreamMetadata streammetadata) {
        this$0.showTrackInfo(val$a, streammetadata);
    }

    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the stream's URL; all other errors are dropped.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastInvalidHtml = url;
        }
    }
}
