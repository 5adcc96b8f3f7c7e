/*
 * Connects a metadata fetch to the activity: on success it shows track info for the item with the
 * fetched stream metadata, and on error it only records the stream URL, and only for the
 * not-Shoutcast and no-status-page codes.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41110$TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	
	Audio41110$TrackInfoResultListener(Audio41110 playerActivity, AudioItem audioItem) 
	{
		this.audio = playerActivity;
		this.item = audioItem;
	}
	
	@Override
	public final void onSuccess(StreamMetadata result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) 
	{
		// keep the stream's URL for these error codes
		if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
			// Other error codes leave the activity unchanged.
			audio.lastBadPageHtml = url;
		}
	}
	
	final AudioItem item;
	final Audio41110 audio;

}
