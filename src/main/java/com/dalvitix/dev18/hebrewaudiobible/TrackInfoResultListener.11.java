/*
 * Handles stream metadata results for one audio item: shows received metadata on the activity, or
 * records the URL as bad for two specific error codes.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoResultListener implements StreamMetadataFetcher.ResultListener
{
	final Audio41098 audio;
	final AudioItem item;
	
	TrackInfoResultListener (Audio41098 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataReceived (final StreamMetadata metadata)
	{
		audio.showTrackInfo (item, metadata);
	}
	
	@Override
	public final void onError (String url, int errorCode)
	{
		// only these error codes mark the url as bad
		if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
			audio.lastBadInfoUrl = url;
	}
}
