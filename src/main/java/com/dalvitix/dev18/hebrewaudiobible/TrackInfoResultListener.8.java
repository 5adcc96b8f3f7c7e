package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Hands a metadata fetch result to the activity; an error only records the file name.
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
	public final void onError(String filename, int errorCode)
	{
		// Remember the file name only for these two error codes
		if (errorCode == -3 || errorCode == -1)
		{
            owner.lastInvalidUrl = filename;
		}
	}
}
