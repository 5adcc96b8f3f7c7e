package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Result listener for a metadata fetch started for one item.
 */
final class Audio41106_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
final com.dalvitix.dev18.hebrewaudiobible.Audio41106 this$0;
final com.dalvitix.dev18.hebrewaudiobible.AudioItem val$item;

Audio41106_TrackInfoResultListener(com.dalvitix.dev18.hebrewaudiobible.Audio41106 this$0,
        com.dalvitix.dev18.hebrewaudiobible.AudioItem item) {
this.this$0 = this$0;
val$item = item;
}

@Override
public final void onSuccess(StreamMetadata result) {
    this$0.showTrackInfo(val$item, result);
}

@Override
public final void onError(String url, int errorType) {
    // Only error types -1 and -3 record the URL; any other error is ignored.
    if (errorType == -3 || errorType == -1) {
        this$0.lastBadInfoUrl = url;
    }
}
}
