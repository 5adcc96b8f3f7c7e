package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Forwards a metadata result to the activity through loadTrackInfo.
 */
final class Audio239189_TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
    final Audio239189 activity;
    final AudioItem item;

    Audio239189_TrackInfoResultListener(final Audio239189 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onSuccess(final StreamMetadata md) {
        this.activity.loadTrackInfo(this.item, md);
    }
    
    @Override
    public final void onError(final String url, final int error) {
        // Only error codes -3 and -1 record the URL; any other code is ignored.
        switch (error) {
            case -3:
            case -1: {
                this.activity.lastInvalidUrl = url;
                break;
            }
        }
    }
}
