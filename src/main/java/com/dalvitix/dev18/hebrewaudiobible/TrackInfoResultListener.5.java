package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener
	{
	final Audio239194 audio;
	final AudioItem item;

	TrackInfoResultListener(Audio239194 a, AudioItem i)
		{
		audio = a;
		item = i;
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
		// Only error codes -3 and -1 record the URL; all other codes are ignored.
		if (errorCode == -3 || errorCode == -1)
			audio.lastInvalidPage = url;
		}
	}
