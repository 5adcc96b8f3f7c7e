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
    public final void onSuccess(final StreamMetadata metadata) {
        this.activity.loadTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onError(final String url, final int error) {
        // Only these two errors record the URL; any other is ignored.
        switch (error) {
            case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
            case MetadataFetchTask.ERROR_NO_STATUS_PAGE: {
                this.activity.lastInvalidUrl = url;
                break;
            }
        }
    }
}
