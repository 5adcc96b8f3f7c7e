package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239177_TrackInfoResultListener
implements MetadataFetchTask.ResultListener {

    final Audio239177 audio;
    final AudioItem item;

    Audio239177_TrackInfoResultListener (Audio239177 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int status) {
        // Remember the URL for the statuses -3 and -1.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST
                || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            // Other statuses leave lastFailedInfoUrl unchanged, so it keeps the last URL that
            // failed with -3 or -1.
            audio.lastFailedInfoUrl = url;
        }
    }

}
