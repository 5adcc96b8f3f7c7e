/*
 * Passes a MetadataFetchTask result for the captured item to Audio239180: success goes to
 * showTrackInfo, and an error may store its URL in lastBadPageUrl.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239180_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final Audio239180 outer;
	final AudioItem item;

	Audio239180_TrackInfoResultListener(Audio239180 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onSuccess(final StreamMetadata metadata) {
		// The item comes from the constructor, not from the result, so each listener serves one
		// request.
		outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int status) {
		// Only codes -3 and -1 record the URL. Other failure codes leave lastBadPageUrl unchanged.
		if ((status == MetadataFetchTask.ERROR_NOT_SHOUTCAST) || (status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)) {
            outer.lastBadPageUrl = url;
        }
    }

}
