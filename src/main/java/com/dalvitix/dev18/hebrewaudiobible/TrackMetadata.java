package com.dalvitix.dev18.hebrewaudiobible;

/**
 * The tags of an audio file or asset, as MediaMetadataRetriever reads them; null where the file
 * has none.
 */
public class TrackMetadata
{
	public String title;
	public String artist;
	public String album;
	public String year;
	public String genre;
}
