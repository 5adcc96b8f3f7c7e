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
	 * Only codes -3 and -1 store the reported string. Every other code is ignored.
	 */
	@Override
	public final void onError(String format, int code) {
		// Remember the string reported with these error codes
		if (code == -3
				|| code == -1)
		{
			activity.lastInvalidUrl = format;
		}
	}

}
