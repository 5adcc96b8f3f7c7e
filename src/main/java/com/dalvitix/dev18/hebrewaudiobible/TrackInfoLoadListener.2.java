package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoLoadListener implements MetadataFetchTask.ResultListener
{
    final AudioItem item;
    final Audio239199 owner;

    TrackInfoLoadListener(Audio239199 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        owner.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two error codes keep the stream's url on the owner; every other error is ignored
        // here.
        if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            owner.lastBadPageHtml = url;
        }
    }
}
