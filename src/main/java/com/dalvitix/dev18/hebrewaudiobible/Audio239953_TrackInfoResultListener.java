package com.dalvitix.dev18.hebrewaudiobible;

/* Receives the stream metadata fetched for an audio item. */
final class Audio239953_TrackInfoResultListener implements MetadataFetchTask.ResultListener {

final Audio239953 this$0;
final AudioItem item;

Audio239953_TrackInfoResultListener(Audio239953 activity, AudioItem audioItem)
    {
        this.this$0 = activity;
        this.item = audioItem;
    }


@Override
public final void onSuccess(StreamMetadata metadata)
    {
        this.this$0.showTrackInfo(this.item, metadata);
    }


@Override
public final void onError(String url, int error)
    {
        if ((error == -3) || (error == -1)) {
            // Only error codes -3 and -1 record the passed URL. Other failures leave
            // lastTrackInfoUrl unchanged.
            this.this$0.lastTrackInfoUrl = url;
        }
    }
}
