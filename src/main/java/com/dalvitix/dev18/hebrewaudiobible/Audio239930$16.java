package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239930$16 implements StreamMetadataDownloader.Callback {
    final /* synthetic */ Audio239930 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio239930$16(final Audio239930 activity, final AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void onDownloadResult(StreamMetadata streamMetadata) {
        Audio239930.showTrackInfo(this.this$0, this.val$a, streamMetadata);
    }

    @Override
    public final void onDownloadError(String lastInvalidTrackUrl, final int code) {
        // Only codes -3 and -1 record the URL on the activity; other error codes are ignored.
        if (code == -3 || code == -1) {
            this.this$0.lastInvalidTrackUrl = lastInvalidTrackUrl;
        }
    }
}
