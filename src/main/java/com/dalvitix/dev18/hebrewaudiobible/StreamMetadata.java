package com.dalvitix.dev18.hebrewaudiobible;

/**
 * A live stream's Shoutcast status: its listeners, bitrate, whether it is on the air and the song
 * it plays. empty() stands for a stream whose status could not be read.
 */
public class StreamMetadata
{
	private static final StreamMetadata EMPTY = new StreamMetadata();

	public int currentListeners;
	/** 1 while the stream is on the air, 0 when it is not. */
	public int streamStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	/** In kbit/s. */
	public int bitrate;
	String songTitle = "";

	public static StreamMetadata empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle;
	}

	/**
	 * Reads the status page's line "current,status,peak,max,unique,bitrate,songtitle" (the song
	 * title may hold commas) from the page's text; null when the page holds no such line.
	 */
	static StreamMetadata parse(String page)
	{
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
		{
			return null;
		}
		StreamMetadata metadata = new StreamMetadata();
		try
		{
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.streamStatus = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		metadata.songTitle = fields[6].trim();
		return metadata;
	}
}
