package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoResultListener implements StreamMetadataReader.ResultListener
{
	TrackInfoResultListener(Audio239178 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	final Audio239178 owner;
	final AudioItem item;

	@Override public final void onResult(StreamMetadata metadata) { owner.onStreamMetadataLoaded(item, metadata); }
	/**
	 * Only codes -3 and -1 store their URL; any other error code is dropped without effect.
	 */
	@Override public final void onError(String url, int errorCode)
	{
		// Keep the URL only for error codes -3 and -1
		if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
			owner.infoErrorMessage = url;
	}
}
