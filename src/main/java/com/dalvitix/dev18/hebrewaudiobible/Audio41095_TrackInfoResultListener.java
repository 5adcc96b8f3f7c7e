/*
 * Hands a stream status fetch result for the item to the activity's showTrackInfo. On failure,
 * only ERROR_NOT_SHOUTCAST and ERROR_NO_STATUS_PAGE save the URL in lastCheckedUrl; every other
 * code is ignored.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41095_TrackInfoResultListener
    implements MetadataFetchTask.ResultListener
{

    @Override
    public final void onSuccess(StreamMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int status)
    {
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
            activity.lastCheckedUrl = url;
    }

    final Audio41095 activity;
    final AudioItem item;

    Audio41095_TrackInfoResultListener(Audio41095 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
