package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoResultListener
	implements MetadataFetchTask.ResultListener
{
	final Audio41114 outer;
	final AudioItem item;
	
	TrackInfoResultListener(Audio41114 _outer, AudioItem _item)
	{
		this.outer = _outer;
		this.item = _item;
	}

	@Override
	public final void onResult(StreamMetadata data)
	{
		Audio41114.access$2900(outer, item, data);
	}
	
	@Override
	public final void onError(String fileName, int errorCode)
	{
		// Only error codes -3 and -1 record the file name. Every other code is ignored here.
		if ( errorCode == -3 || errorCode == -1 )
			outer.metadataErrorFileName = fileName;
	}
}
