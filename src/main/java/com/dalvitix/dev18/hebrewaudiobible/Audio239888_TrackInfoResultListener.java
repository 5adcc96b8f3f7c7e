/*
 * Bridges a MetadataFetchTask back to Audio239888 for one AudioItem. Success shows that item's
 * track info with the fetched result, and failure may set lastBadInfoUrl.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239888_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio239888 audio;

    final AudioItem item;

    Audio239888_TrackInfoResultListener(Audio239888 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onSuccess(StreamMetadata result) {
        // Success leaves lastBadInfoUrl as it was, so a url from an earlier qualifying error
        // remains set.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two codes record the URL; any other error code is ignored.
        if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            audio.lastBadInfoUrl = url;
        }   
    }
}
