package com.dalvitix.dev18.hebrewaudiobible;

final class

Audio239906_TrackInfoResultListener implements MetadataFetchTask.ResultListener {

    final Audio239906 audio;
    final AudioItem item;

    Audio239906_TrackInfoResultListener(Audio239906 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onSuccess(StreamMetadata streammetadata)
    {
        audio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message in lastInvalidTrackHtml; any other code is ignored.
        if(i == -3 || i == -1)
        {
            audio.lastInvalidTrackHtml = s;
        }
    }

}
