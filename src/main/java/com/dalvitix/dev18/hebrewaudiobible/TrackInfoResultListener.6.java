package com.dalvitix.dev18.hebrewaudiobible;

// Get track info
final class TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
	// Constructor
	TrackInfoResultListener(Audio239891 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result)
	{
		Audio239891.showTrackInfo(audio, item, result);
	}
	@Override
	public final void onFailure(String url, int status)
	{
		// Only these two codes store the url. Any other failure leaves lastInfoHtml as it was.
		if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
		{
			// Remember the error
			audio.lastInfoHtml = url;
		}
	}

	Audio239891 audio;
	AudioItem item;
}
