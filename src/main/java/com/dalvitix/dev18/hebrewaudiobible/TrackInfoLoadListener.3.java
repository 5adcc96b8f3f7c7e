package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Fetch results are passed on together with the item captured at construction.
 */
final class TrackInfoLoadListener implements MetadataFetchTask.ResultListener
{
	final Audio239937 owner;
	final AudioItem item;

	TrackInfoLoadListener(Audio239937 audio, AudioItem item)
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(StreamMetadata metadata)
	{
		Audio239937.access$2900(owner, item, metadata);
	}

	@Override
	public final void onFetchError(String url, int errorCode)
	{
		// Remember the URL that failed with one of these error codes
		if (errorCode == -3 || errorCode == -1)
			owner.lastInvalidUrl = url;
	}
}
