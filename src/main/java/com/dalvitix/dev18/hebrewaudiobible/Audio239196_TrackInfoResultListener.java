package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239196_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio239196 owner;
    final AudioItem item;

    Audio239196_TrackInfoResultListener (final Audio239196 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onSuccess(final StreamMetadata m) {
        owner.showTrackInfo(item, m);
    }

    @Override
    public final void onError(final String result, final int code) {
        // Only codes -1 and -3 keep the result text in lastInvalidHtml; other errors are dropped.
        if (code == -3 || code == -1) {
            owner.lastInvalidHtml = result;
        }
    }
}
