package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Passes the stream metadata fetched for one item back to Audio41105.
 */
final class Audio41105_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio41105 audio;
    final AudioItem item;


    Audio41105_TrackInfoResultListener(Audio41105 audio41105, AudioItem audioitem) {
        this.audio = audio41105;
        this.item = audioitem;
    }

    @Override
    public final void onSuccess(StreamMetadata streammetadata)
    {
        audio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String playableUrl, int errorCode)
    {
        // Only codes -3 and -1 record the URL; all other codes are ignored.
        if(errorCode == -3 || errorCode == -1)
            audio.lastInvalidUrl = playableUrl;
    }
}
