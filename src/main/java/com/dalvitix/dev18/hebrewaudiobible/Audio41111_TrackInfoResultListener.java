package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Passes fetched metadata on to the activity.
 */
final class Audio41111_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final AudioItem item;
    final Audio41111 activity;

    Audio41111_TrackInfoResultListener(Audio41111 audio41111, AudioItem audioitem) {
        activity = audio41111;
        item = audioitem;
    }

    @Override
    public final void onSuccess(StreamMetadata streammetadata) {
        activity.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the stream's URL on the activity; other codes are dropped.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadPageHtml = url;
        }
    }
}
