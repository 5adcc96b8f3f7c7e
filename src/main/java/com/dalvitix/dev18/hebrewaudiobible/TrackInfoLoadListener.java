/*
 * Passes fetched stream metadata to Audio239176.setTrackInfo; on failure it records the URL as
 * lastInvalidPage only when the error is ERROR_NOT_SHOUTCAST or ERROR_NO_STATUS_PAGE, and ignores
 * other errors.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoLoadListener implements MetadataFetchTask.ResultListener {

final Audio239176 audio;
final AudioItem item;

TrackInfoLoadListener(Audio239176 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
}

@Override
public final void onSuccess(StreamMetadata metadata) {
    audio.setTrackInfo(item, metadata);
}

@Override
public final void onError(String url, int status) {
    if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
        audio.lastInvalidPage = url;
    }
}
}
