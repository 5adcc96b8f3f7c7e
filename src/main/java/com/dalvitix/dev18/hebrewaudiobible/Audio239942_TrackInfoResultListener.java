/*
 * Forwards the result of a stream metadata fetch for one item to the activity. A success passes
 * the item and metadata to showTrackInfo, and onError filters errors by code.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239942_TrackInfoResultListener
    implements MetadataFetchTask.ResultListener
{
    final Audio239942 activity;
    final AudioItem item;

    Audio239942_TrackInfoResultListener(Audio239942 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata metadata)
    {
        // The item passed is the one stored at construction, not one taken from the metadata.
        activity.showTrackInfo(item, metadata);
    }

    /**
     * Only these two codes keep the URL. Any other code leaves lastTrackInfoHtml as it was.
     */
    @Override
    public final void onError(String url, int status)
    {
        if(status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
            activity.lastTrackInfoHtml = url;
    }
}
