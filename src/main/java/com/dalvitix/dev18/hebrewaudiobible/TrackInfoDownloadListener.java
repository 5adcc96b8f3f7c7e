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
     * Keeps the error message when the error code is -3 or -1.
     *
     * @param errorMessage The complete error message.
     * @param errorCode    The error code.
     */
    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 store their message in trackInfoError. Other codes are ignored.
        if (errorCode == -3
                || errorCode == -1) {
            audio.trackInfoError = errorMessage;
        }
    }
}
