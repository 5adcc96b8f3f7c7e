package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239888_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio239888 audio;

    final AudioItem item;

    Audio239888_TrackInfoResultListener(Audio239888 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onSuccess(StreamMetadata result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String trackTitle, int errorCode) {
        // Only codes -3 and -1 record the title; any other error code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadInfoUrl = trackTitle;
        }   
    }
}
