package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Hands stream metadata results on to the activity.
 */
final class TrackInfoResultListener implements StreamMetadataFetcher.ResultListener {
    final Audio239932 activity;
    final AudioItem audioItem;

    TrackInfoResultListener(Audio239932 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata metadata) {
        activity.loadTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onError(String htmlToCopyToClipboard, int errorCode) {
        // Only errors -1 and -3 keep the HTML; other codes leave lastBadHtml as it was.
        if(errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = htmlToCopyToClipboard;
        }
    }
}
