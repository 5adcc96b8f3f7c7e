/*
 * Connects a stream metadata fetch to the activity that started it. A success hands the captured
 * item and the fetched data to loadTrackInfo. An error only updates lastInfoHtml, and only for the
 * two codes listed in onError.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239908_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio239908 audio;
    final AudioItem item;

    Audio239908_TrackInfoResultListener(Audio239908 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata data) {
        audio.loadTrackInfo(item, data);
    }

    @Override
    public final void onError(String url, int status) {
        // Only these two codes keep the url, in lastInfoHtml. Other codes are ignored.
        switch (status) {
            case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
            case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                audio.lastInfoHtml = url;
                break;
        }
    }
}
