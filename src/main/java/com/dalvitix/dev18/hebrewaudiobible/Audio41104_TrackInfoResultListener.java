/*
 * Receives the result of one item's metadata fetch for Audio41104: success hands that item and its
 * stream metadata to loadTrackInfo, and failure at most records the URL.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41104_TrackInfoResultListener implements MetadataFetchTask.ResultListener {

	final Audio41104 audio;
	final AudioItem item;
	
	Audio41104_TrackInfoResultListener(Audio41104 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onSuccess(StreamMetadata streamMetadata) {
		// The item is the one fixed at construction, not taken from the metadata.
		audio.loadTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onError(String urlString, int httpConnectionResult) {
		// Only codes -3 and -1 record the URL as lastBadHtml; every other failure is ignored.
		if (httpConnectionResult == MetadataFetchTask.ERROR_NOT_SHOUTCAST || httpConnectionResult == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
			audio.lastBadHtml = urlString;
		}
	}
}
