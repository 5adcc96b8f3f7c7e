package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Class wraps outer object.
 */
final class Audio239900_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio239900 outer;
    final AudioItem item;

    /**
     * Constructor.
     *
     * @param outer Reference to outer object.
     */
    Audio239900_TrackInfoResultListener(final Audio239900 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata result) {
        outer.showTrackInfo(item, result);
    }

    /**
     * Only status codes -3 and -1 store the message in lastInvalidInfoUrl. All other codes are
     * ignored.
     */
    @Override
    public final void onError(String errorMessage, int statusCode) {
        // Remember the value only for status codes -3 and -1
        if (statusCode == -3 || statusCode == -1)
            outer.lastInvalidInfoUrl = errorMessage;
    }
}
