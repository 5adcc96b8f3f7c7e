package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Forwards a lookup result to Audio239185 for the item captured at construction.
 */
final class Audio239185_TrackInfoResultListener
implements MetadataFetchTask.ResultListener {
    final Audio239185 audio;
    final AudioItem item;

    Audio239185_TrackInfoResultListener(Audio239185 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onSuccess(StreamMetadata result) {
        Audio239185_TrackInfoResultListener.this.audio.showTrackInfo(Audio239185_TrackInfoResultListener.this.item, result);
    }

    @Override
    public final void onError(String object, int n) {
        // Only codes -3 and -1 keep the string in lastBadHtml; all other codes are ignored.
        if (n == -3 || n == -1) {
            Audio239185_TrackInfoResultListener.this.audio.lastBadHtml = object;
        }
    }
}
