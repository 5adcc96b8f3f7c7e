package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Passes one item's fetch result to Audio239949.
 */
final class TrackFetchCallback implements MetadataFetchTask.ResultListener {
    final Audio239949 owner;
    final AudioItem item;
    TrackFetchCallback(Audio239949 owner, AudioItem item) { this.owner = owner; this.item = item; }

    @Override
    public final void onSuccess(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    /**
     * @param url    The stream's URL
     * @param status The error status; the URL is kept for ERROR_NOT_SHOUTCAST and ERROR_NO_STATUS_PAGE
     */
    @Override
    public final void onError(String url, int status) {
        // Other codes leave lastBadHtml unchanged.
        switch (status) {
            case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
            case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                owner.lastBadHtml = url;
                break;
        }
    }
}
