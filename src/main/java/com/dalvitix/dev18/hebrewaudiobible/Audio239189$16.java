package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Forwards a metadata result to the activity through access$2900.
 */
final class Audio239189$16 implements StreamMetadataReader.ResultListener
{
    final Audio239189 activity;
    final AudioItem item;

    Audio239189$16(final Audio239189 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final StreamMetadata md) {
        Audio239189.access$2900(this.activity, this.item, md);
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
