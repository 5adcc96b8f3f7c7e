/*
 * Listens to a stream metadata fetch: on success it passes the item and result to showTrackInfo on
 * its Audio239185; on error it may store the URL.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239185_TrackInfoResultListener
implements MetadataFetchTask.ResultListener {
    final Audio239185 audio;
    final AudioItem item;

    Audio239185_TrackInfoResultListener(Audio239185 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onSuccess(StreamMetadata result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int status) {
        // Only these two statuses keep the URL in lastBadHtml; all other statuses are ignored.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            // The URL is replaced, not added to, so only the latest such failure is kept.
            this.audio.lastBadHtml = url;
        }
    }
}
