package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239942_TrackInfoResultListener
    implements MetadataFetchTask.ResultListener
{
    final Audio239942 activity;
    final AudioItem val$item;

    Audio239942_TrackInfoResultListener(Audio239942 activity, AudioItem item)
    {
        this.activity = activity;
        val$item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata metadata)
    {
        activity.showTrackInfo(val$item, metadata);
    }

    /**
     * Only codes -3 and -1 keep the message. Any other code leaves lastTrackInfoHtml as it was.
     */
    @Override
    public final void onError(String message, int code)
    {
        if(code == -3 || code == -1)
            activity.lastTrackInfoHtml = message;
    }
}
