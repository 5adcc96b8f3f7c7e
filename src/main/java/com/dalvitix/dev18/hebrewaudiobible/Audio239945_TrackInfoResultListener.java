/*
 * Routes a metadata fetch result for one item: success shows track info on the activity, and two
 * error codes store the URL there.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239945_TrackInfoResultListener implements MetadataFetchTask.ResultListener {

	final Audio239945 outer;
	final AudioItem item;

	Audio239945_TrackInfoResultListener(Audio239945 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onSuccess(StreamMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int status) {
		// Any other status leaves lastPageHtml unchanged.
		if ((status == MetadataFetchTask.ERROR_NOT_SHOUTCAST) || (status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)) {
			outer.lastPageHtml = url;
		}
	}
}
