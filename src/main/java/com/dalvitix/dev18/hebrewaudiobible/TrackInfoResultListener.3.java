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
	public final void onError(String metadataUrl, int exception)
	{
		// Only codes -3 and -1 record the URL on the activity. Other codes are ignored.
		if (exception==-3 ||
		    exception==-1) activity.lastInfoUrl = metadataUrl;
	}

}
