package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239907_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio239907 activity;
    final AudioItem audioItem;

    Audio239907_TrackInfoResultListener(Audio239907 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onSuccess(StreamMetadata result) {
        this.activity.showStreamTrackInfo(this.audioItem, result);
    }

    @Override
    public final void onError(String info, int errorCode) {
        // Only error codes -3 and -1 keep the info text. Any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadInfoHtml = info;
        }
    }
}
