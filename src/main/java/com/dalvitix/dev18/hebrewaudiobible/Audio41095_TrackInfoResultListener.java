package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Receives the metadata result for one item. The activity and item are fixed at construction.
 */
final class Audio41095_TrackInfoResultListener
    implements MetadataFetchTask.ResultListener
{

    @Override
    public final void onSuccess(StreamMetadata streammetadata)
    {
        activity.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the URL in lastCheckedUrl. Other codes leave it as it was.
        if (i == -3 || i == -1)
            activity.lastCheckedUrl = s;
    }

    final Audio41095 activity;
    final AudioItem item;

    Audio41095_TrackInfoResultListener(Audio41095 audio41095, AudioItem audioitem)
    {
        activity = audio41095;
        item = audioitem;
    }
}
