/*
 * Routes the outcome of a MetadataFetchTask for one AudioItem. A result goes to
 * Audio41100.showTrackInfo; an error is remembered as lastInfoUrl only for the not-Shoutcast and
 * no-status-page causes, and other errors are ignored.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback {
    final Audio41100 audio;
    final AudioItem item;

    TrackInfoLoadCallback(Audio41100 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int cause) {
        if (cause == MetadataFetchTask.ERROR_NOT_SHOUTCAST || cause == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            audio.lastInfoUrl = url;
        }
    }
}
