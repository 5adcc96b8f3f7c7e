package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239179_TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
    final /* synthetic */ Audio239179 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio239179_TrackInfoResultListener(final Audio239179 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 keep the returned text in lastInvalidHtml; every other code
        // is ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastInvalidHtml = s;
        }
    }
    
    @Override
    public final void onSuccess(final StreamMetadata streamMetadata) {
        this.this$0.showTrackInfo(this.val$item, streamMetadata);
    }
}
