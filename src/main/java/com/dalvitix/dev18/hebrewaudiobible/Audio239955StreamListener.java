package com.dalvitix.dev18.hebrewaudiobible;

// implements MetadataFetchTask.ResultListener
final class Audio239955StreamListener
        implements MetadataFetchTask.ResultListener
{
    final Audio239955 owner;
    final AudioItem item;

    Audio239955StreamListener(Audio239955 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String result, int errorCode)
    {
        // Only errors -3 and -1 keep the returned text in lastBadHtml; all other error codes are
        // ignored.
        if (errorCode == -3
                || errorCode == -1)
            owner.lastBadHtml = result;
    }
}
