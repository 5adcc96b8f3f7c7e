/*
 * Sends a MetadataFetchTask outcome for one audio item back to the Audio239906 that created this
 * listener. On success, the item stored at construction and the metadata go to showTrackInfo. On
 * error, the only effect is that lastInvalidTrackHtml may be set, and nothing is shown.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class

Audio239906_TrackInfoResultListener implements MetadataFetchTask.ResultListener {

    final Audio239906 audio;
    final AudioItem item;

    Audio239906_TrackInfoResultListener(Audio239906 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int status)
    {
        // Only these two codes store the url in lastInvalidTrackHtml; any other code is ignored.
        if(status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
        {
            audio.lastInvalidTrackHtml = url;
        }
    }

}
