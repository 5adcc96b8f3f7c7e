package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
	final Audio239188 activity;
	final AudioItem item;

	TrackInfoResultListener(Audio239188 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		activity.getTrackInfoFailure(item, result);
	}

	@Override
	public final void onError(String metadataUrl, int status)
	{
		// Only these two statuses record the URL on the activity. Other codes are ignored.
		if (status==MetadataFetchTask.ERROR_NOT_SHOUTCAST ||
		    status==MetadataFetchTask.ERROR_NO_STATUS_PAGE) activity.lastInfoUrl = metadataUrl;
	}

}
