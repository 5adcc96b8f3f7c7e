/*
 * Forwards a MetadataFetchTask result for one AudioItem to Audio239200. Success calls
 * showTrackInfo with that item, and failure can only record the url in lastBadHtml.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239200_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final Audio239200 activity;
	final AudioItem track;

	Audio239200_TrackInfoResultListener(Audio239200 audio, AudioItem entry) {
		this.activity = audio;
		this.track = entry;
	}

	@Override
	public final void onSuccess(StreamMetadata metadata) {
		this.activity.showTrackInfo(this.track, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Keep the URL only for these error codes
		if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST
		|| errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
			// A later qualifying error overwrites the url stored by an earlier one.
			activity.lastBadHtml = url;
		}
	}
}
