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
     * Only ERROR_NOT_SHOUTCAST and ERROR_NO_STATUS_PAGE store the url in lastInvalidInfoUrl. All
     * other codes are ignored.
     */
    @Override
    public final void onError(String url, int status) {
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
            outer.lastInvalidInfoUrl = url;
    }
}
