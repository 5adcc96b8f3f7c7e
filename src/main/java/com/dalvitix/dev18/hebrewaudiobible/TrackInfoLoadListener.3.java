/*
 * Passes the result of a stream metadata fetch back to the Audio239937 screen. A successful fetch
 * goes to showTrackInfoAsync with the stored item.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoLoadListener implements MetadataFetchTask.ResultListener
{
	final Audio239937 owner;
	final AudioItem item;

	TrackInfoLoadListener(Audio239937 audio, AudioItem item)
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(StreamMetadata metadata)
	{
		owner.showTrackInfoAsync(item, metadata);
	}

	/**
	 * Error statuses other than the two checked below are ignored and leave lastInvalidUrl
	 * unchanged.
	 */
	@Override
	public final void onFetchError(String url, int status)
	{
		// Remember the URL that failed with one of these error codes
		if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
			owner.lastInvalidUrl = url;
	}
}
