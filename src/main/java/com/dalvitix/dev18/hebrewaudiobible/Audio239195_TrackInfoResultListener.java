package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239195_TrackInfoResultListener
	implements MetadataFetchTask.ResultListener
{
	
	final Audio239195 activity;
	final AudioItem item;
	
	Audio239195_TrackInfoResultListener(Audio239195 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onSuccess(StreamMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int status)
	{
		// Only these two statuses keep the URL in lastBadHtml. Other errors are
		// ignored here.
		if ( 
			(status == MetadataFetchTask.ERROR_NOT_SHOUTCAST) ||
			(status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
		)
		{
			activity.lastBadHtml = url;
		}
	}
	
}
