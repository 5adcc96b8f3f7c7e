package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Receives the metadata fetch result for one item and passes it to the owner. Only errors with
 * status ERROR_NOT_SHOUTCAST or ERROR_NO_STATUS_PAGE are recorded.
 */
final class Audio239197_TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
	final Audio239197 owner;
	final AudioItem item;
	
	Audio239197_TrackInfoResultListener(Audio239197 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onSuccess(StreamMetadata metadata)
	{
		this.owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String url, int status)
	{
		// Any other status leaves lastBadPage unchanged.
		if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
		{
			this.owner.lastBadPage = url;
		}
	}
}
