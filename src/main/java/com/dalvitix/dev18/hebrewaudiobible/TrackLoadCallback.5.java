package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Callback of track load tasks to display the loaded track's info.
 *
 */
final class TrackLoadCallback
  implements MetadataFetchTask.ResultListener {
    /**
     * Holds the activity and track until the load task reports back.
     */
    private final Audio41102 audio;
    private final AudioItem item;

    /**
     * Constructor with outer reference and audio item.
     *
     * @param audio the audio activity
     * @param item  the track to get info about
     */
    TrackLoadCallback(final Audio41102 audio,
                      final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onResponse(final String url, final int status) {
        // Remember the stream's URL for these error statuses.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            // Only response codes -3 and -1 overwrite lastBadHtml; other codes keep the previous
            // value.
            this.audio.lastBadHtml = url;
        }
    }
}
