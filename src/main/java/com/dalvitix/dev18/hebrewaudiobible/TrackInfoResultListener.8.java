package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Hands a metadata fetch result to the activity; an error only records the URL.
 */
final class TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
	final Audio239939 owner;
	final AudioItem item;
	TrackInfoResultListener(Audio239939 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(final StreamMetadata result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int status)
	{
		// Remember the URL only for these two error codes
		if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
		{
            owner.lastInvalidUrl = url;
		}
	}
}
