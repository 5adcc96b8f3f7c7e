/*
 * Passes the result of a stream metadata fetch back to the Audio41097 activity, together with the
 * item it was built for. On success, the metadata and that item go to showTrackInfo. On error,
 * only the URL is kept, and only for the two listed codes.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41097_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio41097 audio;
    final AudioItem item;

    Audio41097_TrackInfoResultListener(Audio41097 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int status) {
        // Only codes -3 and -1 keep the message in lastInvalidHtml. Other errors are ignored.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            audio.lastInvalidHtml = url;
        }
    }
}
