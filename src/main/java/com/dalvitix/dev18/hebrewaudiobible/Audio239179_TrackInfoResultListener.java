/*
 * Relays the outcome of a MetadataFetchTask lookup for one AudioItem back to Audio239179: success
 * hands the stream metadata to showTrackInfo, and an error only may record the failing URL.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239179_TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
    final Audio239179 owner;
    final AudioItem item;
    
    Audio239179_TrackInfoResultListener(Audio239179 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onError(final String url, final int status) {
        // Only error codes -3 and -1 keep the URL in lastInvalidHtml; every other code
        // is ignored.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            owner.lastInvalidHtml = url;
        }
    }
    
    @Override
    public final void onSuccess(final StreamMetadata streamMetadata) {
        // The item captured at construction is passed along, so the result is shown for the item
        // that started this lookup.
        owner.showTrackInfo(item, streamMetadata);
    }
}
