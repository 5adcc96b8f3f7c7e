package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Keeps the item so the reply is shown for the track it was requested for.
 */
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
		if (errorCode == -3 || errorCode == -1)
			audio.lastBadInfoUrl = url;
	}
}
