package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239887_TrackInfoResultListener
        implements MetadataFetchTask.ResultListener {
    final Audio239887 audio;
    final AudioItem item;

    Audio239887_TrackInfoResultListener(Audio239887 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata mdata) {
        audio.showTrackInfo(item, mdata);
    }

    @Override
    public final void onError(String url, int response_code) {
        // Only response codes -3 and -1 record the url. Other codes leave lastInvalidInfoUrl
        // unchanged.
        if (response_code == -3
                || response_code == -1)
            audio.lastInvalidInfoUrl = url;
    }
}
