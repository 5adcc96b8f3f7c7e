/*
 * Routes the outcome of a stream metadata fetch back to the screen; a success goes to
 * showTrackInfo together with the item.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41105_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio41105 audio;
    final AudioItem item;


    Audio41105_TrackInfoResultListener(Audio41105 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String playableUrl, int errorCode)
    {
        // Only these two codes record the URL as unusable; any other error changes nothing.
        if(errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
            audio.lastInvalidUrl = playableUrl;
    }
}
