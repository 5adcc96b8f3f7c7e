package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Passes metadata fetch results to Audio41113 for the given item.
 */
final class TrackLoadResultListener implements MetadataFetchTask.ResultListener {
    final Audio41113 this$0;
    final AudioItem val$item;

    TrackLoadResultListener(Audio41113 audio41113, AudioItem audioItem) {
        this.this$0 = audio41113;
        this.val$item = audioItem;
    }

    @Override
    public final void onSuccess(StreamMetadata streamMetadata) {
        this.this$0.showTrackInfo(this.val$item, streamMetadata);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 record the URL. Other codes leave lastCheckedUrl unchanged.
        if (i == -3 || i == -1) {
            this.this$0.lastCheckedUrl = str;
        }
    }
}
