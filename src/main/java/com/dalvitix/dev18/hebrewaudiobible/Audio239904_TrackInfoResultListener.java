package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239904_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio239904 owner;
    final AudioItem item;

    Audio239904_TrackInfoResultListener(Audio239904 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int status) {
        // Only these two codes keep the url in lastMetadataError; any other code is ignored here.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
            owner.lastMetadataError = url;
    }
}
