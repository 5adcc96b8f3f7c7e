/*
 * Hands a MetadataFetchTask result back to an Audio239910 activity; an error only updates that
 * activity's lastInvalidHtml field and shows nothing.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239910_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	Audio239910_TrackInfoResultListener(final Audio239910 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onSuccess(final StreamMetadata result) {
		// The result is paired with the item given at construction.
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int status) {
		// Only these two codes keep the url in lastInvalidHtml. Other errors are ignored.
		if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
			audio.lastInvalidHtml = url;
		}
	}

    final Audio239910 audio;
    final AudioItem item;
}
