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
    public final void onError(String url, int status)
    {
        // Only these two errors keep the URL in lastBadHtml; all other error codes are ignored.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST
                || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
            owner.lastBadHtml = url;
    }
}
