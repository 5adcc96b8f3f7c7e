/*
 * Routes a stream-metadata fetch result. A success goes with the stored item to the owner's
 * showTrackInfo. Only ERROR_NOT_SHOUTCAST and ERROR_NO_STATUS_PAGE record the URL in
 * lastBadInfoUrl; any other error is ignored.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41106_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
final Audio41106 owner;
final AudioItem item;

Audio41106_TrackInfoResultListener(Audio41106 owner,
        AudioItem item) {
this.owner = owner;
this.item = item;
}

@Override
public final void onSuccess(StreamMetadata result) {
    owner.showTrackInfo(item, result);
}

@Override
public final void onError(String url, int errorType) {
    if (errorType == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorType == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
        owner.lastBadInfoUrl = url;
    }
}
}
