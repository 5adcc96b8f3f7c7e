package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Receives a file's or an asset's tags from FileInfoTask or AssetInfoTask, on the main thread;
 * null when they could not be read.
 */
public interface MetadataCallback
{
	void onMetadataLoaded(TrackMetadata metadata);
}
