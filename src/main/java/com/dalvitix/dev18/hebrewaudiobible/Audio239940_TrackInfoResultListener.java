package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239940_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio239940 activity;
    final AudioItem item;
    
    Audio239940_TrackInfoResultListener(Audio239940 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the URL. Other error codes are ignored.
        if (i == -3 || i == -1) {
            activity.lastBadInfoUrl = s;
        }
    }
}
