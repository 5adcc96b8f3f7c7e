package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239910_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	Audio239910_TrackInfoResultListener(final Audio239910 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onSuccess(final StreamMetadata result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String error, final int errorCode) {
		// Only error codes -3 and -1 keep the error text in lastInvalidHtml. Other errors are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastInvalidHtml = error;
		}
	}

    final Audio239910 audio;
    final AudioItem item;
}
