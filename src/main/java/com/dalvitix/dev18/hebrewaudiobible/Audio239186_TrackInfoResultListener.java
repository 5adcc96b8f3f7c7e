/*
 * Bridges a MetadataFetchTask lookup to Audio239186 for one captured AudioItem: onSuccess forwards
 * the metadata to showTrackInfo, and onError records the URL in lastInvalidHtml only for
 * ERROR_NOT_SHOUTCAST or ERROR_NO_STATUS_PAGE.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239186_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final Audio239186 outer;
	final AudioItem item;

	Audio239186_TrackInfoResultListener(Audio239186 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onSuccess(final StreamMetadata result) {
		this.outer.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int status){
		// Only these two statuses keep the URL. Any other status leaves
		// lastInvalidHtml unchanged.
		if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST
				|| status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
			outer.lastInvalidHtml = url;
		}
	}	
}
