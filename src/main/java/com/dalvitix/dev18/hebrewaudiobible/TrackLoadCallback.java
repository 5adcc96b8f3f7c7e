package com.dalvitix.dev18.hebrewaudiobible;

final class TrackLoadCallback implements MetadataFetchTask.LoadCallback
{
	final Audio239192 activity;
	final AudioItem item;

	TrackLoadCallback(Audio239192 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(DownloadResult result) {
		activity.itemLoaded(item, result);
	}

	/**
	 * Only ERROR_NOT_SHOUTCAST and ERROR_NO_STATUS_PAGE store the reported URL. Every other code is ignored.
	 */
	@Override
	public final void onError(String url, int code) {
		// Remember the string reported with these error codes
		if (code == MetadataFetchTask.ERROR_NOT_SHOUTCAST
				|| code == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
		{
			activity.lastInvalidUrl = url;
		}
	}

}
