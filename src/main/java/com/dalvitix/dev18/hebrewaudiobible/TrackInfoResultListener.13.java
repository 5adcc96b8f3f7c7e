package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoResultListener
	implements MetadataFetchTask.ResultListener
{
	final Audio41114 outer;
	final AudioItem item;
	
	TrackInfoResultListener(Audio41114 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata data)
	{
		outer.showTrackInfo(item, data);
	}
	
	@Override
	public final void onError(String url, int errorCode)
	{
		// Only error codes -3 and -1 record the URL. Every other code is ignored here.
		if ( errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE )
			outer.metadataErrorFileName = url;
	}
}
