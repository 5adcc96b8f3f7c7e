package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41110$TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	
	Audio41110$TrackInfoResultListener(Audio41110 playerActivity, AudioItem audioItem) 
	{
		this.audio = playerActivity;
		this.item = audioItem;
	}
	
	@Override
	public final void onDownloadResult(StreamMetadata result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String page, int errorCode) 
	{
		// keep the page for these error codes
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadPageHtml = page;
		}
	}
	
	final AudioItem item;
	final Audio41110 audio;

}
