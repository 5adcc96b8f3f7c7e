/*
 * Receives the result of a metadata fetch for one item. On success it passes the metadata to the
 * owner's showTrackInfo, and for the two listed error codes it stores the failing URL on the
 * owner.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoLoadListener implements MetadataFetchTask.ResultListener {
    final Audio41117 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio41117 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        Audio41117.showTrackInfo(owner, item, metadata);
    }

    /**
     * Any other error code is ignored here, and no dialog is shown or dismissed.
     */
    @Override
    public final void onLoadError(String url, int errorCode) {
        // Remember the URL for these error codes
        if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST
                || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            owner.lastInvalidInfoUrl = url;
        }
    }
}
