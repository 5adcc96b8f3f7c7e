/*
 * Receives the outcome of a MetadataFetchTask for one item: a download is shown as its track info,
 * and some failures record the failing URL on the activity.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback {
    final Audio41109 audio;
    final AudioItem item;

    TrackInfoLoadCallback(final Audio41109 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadResult) {
        audio.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onFailed(String url, int statusCode) {
        // Only status codes -3 and -1 keep the stream's URL in lastInvalidHtml. All other failures
        // are ignored.
        switch (statusCode) {

            case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
            case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                // The URL passed to this failure replaces any value stored earlier.
                audio.lastInvalidHtml = url;
                break;
        }
    }
}
