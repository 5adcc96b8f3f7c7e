package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Listener bound to one AudioItem.
 */
final class Audio239895_TrackInfoResultListener
        implements MetadataFetchTask.ResultListener {
    final Audio239895 this0;
    final AudioItem val$item;

    Audio239895_TrackInfoResultListener(Audio239895 audio239895, AudioItem audioitem) {
        this0 = audio239895;
        val$item = audioitem;
    }

    @Override
    public final void onSuccess(StreamMetadata streamMetadata) {
        this0.showTrackInfoDialog(val$item, streamMetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the response text in lastBadPageHtml. Other codes leave it
        // unchanged.
        if (i == -3 || i == -1) {
            this0.lastBadPageHtml = s;
        }
    }
}
