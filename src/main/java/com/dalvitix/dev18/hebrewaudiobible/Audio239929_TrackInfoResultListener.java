package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239929_TrackInfoResultListener implements MetadataFetchTask.ResultListener {

    final Audio239929 owner;

    final AudioItem item;

    Audio239929_TrackInfoResultListener(Audio239929 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onSuccess(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int status) {
        // The url is kept as lastMetadataHtml only for these two codes; any other error code is
        // dropped.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            owner.lastMetadataHtml = url;
        }
    }
}
