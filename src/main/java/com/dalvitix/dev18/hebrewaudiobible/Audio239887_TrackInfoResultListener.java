/*
 * Passes a MetadataFetchTask outcome for one AudioItem back to Audio239887. Success shows track
 * info for the stored item, and failure can only set lastInvalidInfoUrl.
 */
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
    public final void onSuccess(StreamMetadata metadata) {
        // Success does not clear lastInvalidInfoUrl, so a url from an earlier qualifying error
        // remains.
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int status) {
        // Only these two statuses record the url. Other statuses leave lastInvalidInfoUrl
        // unchanged.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST
                || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
            audio.lastInvalidInfoUrl = url;
    }
}
