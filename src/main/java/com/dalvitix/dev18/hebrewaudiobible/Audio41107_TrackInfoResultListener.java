package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41107_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio41107 audio;
    final AudioItem item;

    Audio41107_TrackInfoResultListener(Audio41107 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onSuccess(final StreamMetadata result) {
        audio.showTrackInfo(item, result);
    }

    /**
     * Only statuses -3 and -1 store the stream's URL on the activity. All other errors are dropped.
     */
    @Override
    public final void onError(String url, int status) {
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            audio.lastBadHtml = url;
        }
    }
}
