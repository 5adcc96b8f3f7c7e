package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239890_TrackInfoResultListener
	implements MetadataFetchTask.ResultListener
{

	@Override
	public final void onSuccess(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	@Override
	public final void onError(String url, int error) {
		// Only these two errors keep the URL as lastInfoHtml; other errors are
		// ignored.
		if (error == MetadataFetchTask.ERROR_NOT_SHOUTCAST || error == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
			owner.lastInfoHtml = url;
	}

	Audio239890_TrackInfoResultListener(Audio239890 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	final Audio239890 owner;
	final AudioItem item;
}
