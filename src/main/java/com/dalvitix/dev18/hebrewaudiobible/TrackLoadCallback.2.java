package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Passes a finished download for the given item back to the outer object; only keeps messages
 * whose code marks them for display.
 */
final class TrackLoadCallback
	implements MetadataFetchTask.LoadCallback
{

	TrackLoadCallback(Audio239892 audio, AudioItem audioitem)
	{
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onLoaded(DownloadResult downloadresult)
	{
		Audio239892.access$2900(outer, item, downloadresult);
	}

	@Override
	public final void onMessage(String s, int i)
	{
		// Only codes -3 and -1 are stored as trackInfoErrorMessage; any other code is dropped.
		if(i == -3 || i == -1)
			outer.trackInfoErrorMessage = s;
	}

	final Audio239892 outer;
	final AudioItem item;
}
