package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239890_TrackInfoResultListener
	implements MetadataFetchTask.ResultListener
{

	@Override
	public final void onSuccess(StreamMetadata downloadResult) {
		owner.showTrackInfo(item, downloadResult);
	}
	@Override
	public final void onError(String downloadResult, int error) {
		// Only error codes -3 and -1 keep the returned text as lastInfoHtml; other errors are
		// ignored.
		if (error == -3 || error == -1)
			owner.lastInfoHtml = downloadResult;
	}

	Audio239890_TrackInfoResultListener(Audio239890 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	final Audio239890 owner;
	final AudioItem item;
}
