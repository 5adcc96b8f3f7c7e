package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Receives the metadata fetch result for one item and passes it to the owner. Only errors with
 * code -3 or -1 are recorded.
 */
final class Audio239197_TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
	final Audio239197 owner;
	final AudioItem item;
	
	Audio239197_TrackInfoResultListener(Audio239197 owner, AudioItem audio)
	{
		this.owner = owner;
		item = audio;
	}
	
	@Override
	public final void onSuccess(StreamMetadata metadata)
	{
		this.owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String url, int responseCode)
	{
		// Any other response code leaves lastBadPage unchanged.
		if (responseCode == -3 || responseCode == -1)
		{
			this.owner.lastBadPage = url;
		}
	}
}
