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
	public final void onSuccess(StreamMetadata m) {
		owner.showTrackInfo(item, m);
	}
	
	@Override
	public final void onError(String error, int httpCode) {
		// Only error codes -3 and -1 keep the error text in lastInfoHtml; other codes are ignored.
		if (httpCode == -3 || httpCode == -1) {
			owner.lastInfoHtml = error;
		}
	}
}
