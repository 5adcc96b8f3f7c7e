/*
 * Receives the outcome of a metadata fetch for one track. A success passes the track and its
 * stream metadata to the activity's showTrackInfo, and an error may record the failing URL on the
 * activity.
 */
package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Forwards metadata fetch results for one track to the Audio239936 screen.
 */
final class Audio239936_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio239936 audio;
    final AudioItem track;
    
    Audio239936_TrackInfoResultListener(final Audio239936 audio, final AudioItem track) {
        super();
        this.audio = audio;
        this.track = track;
    }
    
    @Override
    public final void onSuccess(final StreamMetadata streamMetadata) {
        this.audio.showTrackInfo(this.track, streamMetadata);
    }
    
    @Override
    public final void onError(final String url, final int status) {
        // Only the not-shoutcast and no-status-page codes store the URL. Any other code changes
        // nothing.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            this.audio.lastInvalidTrackHtml = url;
        }
    }
}
