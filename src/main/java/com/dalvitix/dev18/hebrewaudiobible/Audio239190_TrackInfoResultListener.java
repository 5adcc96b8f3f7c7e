package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Bound to one owner and one item, so a late result is applied to the item that requested it.
 */
final class Audio239190_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final Audio239190 owner;
	final AudioItem item;
	
	Audio239190_TrackInfoResultListener(Audio239190 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;		
	}

	@Override
	public final void onSuccess(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String url, int status) {
		// Only these two statuses keep the URL in lastInfoHtml; other statuses are ignored.
		if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
			owner.lastInfoHtml = url;
		}
	}
}
