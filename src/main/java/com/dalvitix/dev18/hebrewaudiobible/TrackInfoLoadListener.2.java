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
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the page HTML on the owner; every other error is ignored
        // here.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadPageHtml = html;
        }
    }
}
