package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Routes the metadata result for one item back to the activity.
 */
final class Audio239908_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio239908 audio;
    final AudioItem item;

    Audio239908_TrackInfoResultListener(Audio239908 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata data) {
        audio.loadTrackInfo(item, data);
    }

    @Override
    public final void onError(String errorMessage, int responseCode) {
        // Only codes -3 and -1 keep the message, in lastInfoHtml. Other codes are ignored.
        switch (responseCode) {
            case -3:
            case -1:
                audio.lastInfoHtml = errorMessage;
                break;
        }
    }
}
