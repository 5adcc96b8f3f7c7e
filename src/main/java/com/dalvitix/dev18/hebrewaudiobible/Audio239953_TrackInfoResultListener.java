/*
 * Hands a metadata fetch outcome back to the Audio239953 activity: success goes to showTrackInfo
 * with the captured item, and some errors store the URL.
 */
package com.dalvitix.dev18.hebrewaudiobible;

/* Receives the stream metadata fetched for an audio item. */
final class Audio239953_TrackInfoResultListener implements MetadataFetchTask.ResultListener {

final Audio239953 owner;
final AudioItem item;

Audio239953_TrackInfoResultListener(Audio239953 activity, AudioItem audioItem)
    {
        owner = activity;
        this.item = audioItem;
    }


@Override
public final void onSuccess(StreamMetadata metadata)
    {
        owner.showTrackInfo(this.item, metadata);
    }


@Override
public final void onError(String url, int status)
    {
        // The URL is stored for ERROR_NOT_SHOUTCAST or ERROR_NO_STATUS_PAGE, and a later error of
        // either kind overwrites it.
        if ((status == MetadataFetchTask.ERROR_NOT_SHOUTCAST) || (status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)) {
            // Other failures leave lastTrackInfoUrl unchanged.
            owner.lastTrackInfoUrl = url;
        }
    }
}
