package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Shows track info from stream metadata and keeps the URL for the two listed error kinds.
 */
final class Audio239941_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    @Override
    public final void onSuccess(
            final StreamMetadata metadata) {
         audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int status) {
        // Remember the URL for these two error kinds
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST
            || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            // Other error kinds leave lastBadHtml unchanged.
            audio.lastBadHtml = url;
        }
    }

    Audio239941_TrackInfoResultListener(Audio239941 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    private final Audio239941 audio;
    private final AudioItem item;
}
