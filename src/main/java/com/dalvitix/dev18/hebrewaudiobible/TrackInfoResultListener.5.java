package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener
	{
	final Audio239194 audio;
	final AudioItem item;

	TrackInfoResultListener(Audio239194 audio, AudioItem item)
		{
		this.audio = audio;
		this.item = item;
		}

	// MetadataFetchTask.ResultListener
	@Override
	public final void onResult(StreamMetadata metadata)
		{
		audio.showTrackInfo(item, metadata);
		}

	@Override
	public final void onError(String url, int errorCode)
		{
		// Only these two error codes record the URL; all other codes are ignored.
		if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
			audio.lastInvalidPage = url;
		}
	}
