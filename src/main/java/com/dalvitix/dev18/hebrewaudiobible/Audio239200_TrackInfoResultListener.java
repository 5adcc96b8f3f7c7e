package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239200_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final Audio239200 activity;
	final AudioItem track;

	Audio239200_TrackInfoResultListener(Audio239200 audio, AudioItem entry) {
		this.activity = audio;
		this.track = entry;
	}

	@Override
	public final void onSuccess(StreamMetadata results) {
		final StreamMetadata metadata = results;
		this.activity.showTrackInfo(this.track, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Keep the response only for these error codes
		if (errorCode == -3
		|| errorCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
