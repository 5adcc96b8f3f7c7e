package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Passes a finished download for the given item back to the outer object; only keeps messages
 * whose code marks them for display.
 */
final class TrackLoadCallback
	implements MetadataFetchTask.LoadCallback
{

	TrackLoadCallback(Audio239892 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(DownloadResult result)
	{
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onMessage(String url, int status)
	{
		// Only these two codes are stored as trackInfoErrorMessage; any other code is dropped.
		if(status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
			outer.trackInfoErrorMessage = url;
	}

	final Audio239892 outer;
	final AudioItem item;
}
