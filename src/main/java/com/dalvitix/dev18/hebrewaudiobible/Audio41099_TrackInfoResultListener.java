/*
 * Routes a stream metadata fetch result for one item back to the audio screen, passing successful
 * metadata to showTrackInfo.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41099_TrackInfoResultListener implements MetadataFetchTask.ResultListener {

	Audio41099_TrackInfoResultListener(Audio41099 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onSuccess(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int status) {
		// Only these two codes store the URL; any other code is ignored, and no dialog changes
		// here.
		if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
			audio.lastBadHtml = url;
	}

	final Audio41099 audio;
	final AudioItem item;
}
