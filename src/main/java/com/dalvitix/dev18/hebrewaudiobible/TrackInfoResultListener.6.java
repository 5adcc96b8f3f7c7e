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
	public final void onFailure(String error, int errorCode)
	{
		// Only these two codes store the error text. Any other failure leaves lastInfoHtml as it
		// was.
		if (errorCode == -3 || errorCode == -1)
		{
			// Remember the error
			audio.lastInfoHtml = error;
		}
	}

	Audio239891 audio;
	AudioItem item;
}
