/*
 * Passes a finished MetadataFetchTask download to the activity's loadTrackInfo; on error, only the
 * not-Shoutcast and no-status-page codes record the URL in lastBadHtml, and any other code is
 * ignored.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback {

	final Audio239181 activity;
	final AudioItem item;

	TrackInfoLoadCallback(Audio239181 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(DownloadResult result) {
		activity.loadTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int responseCode) {
		if (responseCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST
		    || responseCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
		{
			activity.lastBadHtml = url;
		}
	}

}
