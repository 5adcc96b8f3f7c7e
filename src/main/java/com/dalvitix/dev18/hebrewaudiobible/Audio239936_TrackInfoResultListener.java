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
    public final void onError(final String lastInvalidTrackHtml, final int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML; all other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastInvalidTrackHtml = lastInvalidTrackHtml;
        }
    }
}
