package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41097_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio41097 audio;
    final AudioItem item;

    Audio41097_TrackInfoResultListener(Audio41097 audio41097, AudioItem audioitem) {
        super();
        audio = audio41097;
        item = audioitem;
    }

    @Override
    public final void onSuccess(StreamMetadata streammetadata) {
        audio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message in lastInvalidHtml. Other errors are ignored.
        if (i == -3 || i == -1) {
            audio.lastInvalidHtml = s;
        }
    }
}
