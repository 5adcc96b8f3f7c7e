package com.dalvitix.dev18.hebrewaudiobible;

final class FetchResultListener implements MetadataFetchTask.ResultListener {
    final Audio239183 owner;
    final AudioItem item;
    FetchResultListener(Audio239183 audio239183, AudioItem item) { 
        this.owner = audio239183; 
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String urlString, int errorCode) {
        // Only error codes -3 and -1 record the URL as invalid; other errors leave it unchanged.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastInvalidInfoUrl = urlString;
        }
    }
}
