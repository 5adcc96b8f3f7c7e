package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239929_TrackInfoResultListener implements MetadataFetchTask.ResultListener {

    final Audio239929 owner;

    final AudioItem item;

    Audio239929_TrackInfoResultListener(Audio239929 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onSuccess(StreamMetadata streammetadata) {
        owner.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // The message is kept as lastMetadataHtml only for codes -3 and -1; any other error code
        // is dropped.
        if (i == -3 || i == -1) {
            owner.lastMetadataHtml = s;
        }
    }
}
