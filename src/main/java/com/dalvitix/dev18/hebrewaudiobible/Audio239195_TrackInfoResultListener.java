package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239195_TrackInfoResultListener
	implements MetadataFetchTask.ResultListener
{
	
	final Audio239195 activity;
	final AudioItem item;
	
	Audio239195_TrackInfoResultListener(Audio239195 audio239195, AudioItem audioitem)
	{
		activity = audio239195;
		item = audioitem;
	}

	@Override
	public final void onSuccess(StreamMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String s, int status)
	{
		// Only statuses -3 and -1 keep the returned string in lastBadHtml. Other errors are
		// ignored here.
		if ( 
			(status == -3) ||
			(status == -1)
		)
		{
			activity.lastBadHtml = s;
		}
	}
	
}
