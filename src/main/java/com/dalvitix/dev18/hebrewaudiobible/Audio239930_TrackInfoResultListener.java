package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239930_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final /* synthetic */ Audio239930 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio239930_TrackInfoResultListener(final Audio239930 activity, final AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void onSuccess(StreamMetadata streamMetadata) {
        this.this$0.showTrackInfo(this.val$a, streamMetadata);
    }

    @Override
    public final void onError(String lastInvalidTrackUrl, final int code) {
        // Only codes -3 and -1 record the URL on the activity; other error codes are ignored.
        if (code == -3 || code == -1) {
            this.this$0.lastInvalidTrackUrl = lastInvalidTrackUrl;
        }
    }
}
