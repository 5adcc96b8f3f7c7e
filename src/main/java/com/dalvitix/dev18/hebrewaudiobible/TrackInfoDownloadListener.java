package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Forwards the download outcome for one item to the activity.
 */
final class TrackInfoDownloadListener implements MetadataFetchTask.ResultListener {
    final Audio41115 audio;
    final AudioItem item;

    TrackInfoDownloadListener(final Audio41115 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Passes the result for the item on to the activity.
     *
     * @param result The result.
     */
    @Override
    public final void onSuccess(StreamMetadata result) {
        audio.handleDownloadResult(item, result);
    }

    /**
     * Keeps the stream's URL when the error code is -3 or -1.
     *
     * @param url          The stream's URL.
     * @param errorCode    The error code.
     */
    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 store the URL in lastBad7Html. Other codes are ignored.
        if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST
                || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            audio.lastBad7Html = url;
        }
    }
}
