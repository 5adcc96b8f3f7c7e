package com.dalvitix.dev18.hebrewaudiobible;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track file, a local path or a remote URL, with the platform's
 * MediaMetadataRetriever and hands them to the callback; null when the file cannot be read.
 */
public class FileInfoTask extends TrackInfoTask<String, TrackMetadata>
{
	private final MetadataCallback callback;

	public FileInfoTask(MetadataCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... sources)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			String source = sources[0];
			if (source.startsWith("http://") || source.startsWith("https://"))
			{
				retriever.setDataSource(source, new HashMap<String, String>());
			}
			else
			{
				retriever.setDataSource(source);
			}
			return read(retriever);
		}
		catch (RuntimeException e)
		{
			// The retriever throws IllegalArgumentException or RuntimeException for a file it cannot read.
			return null;
		}
		finally
		{
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata)
	{
		callback.onMetadataLoaded(metadata);
	}

	static TrackMetadata read(MediaMetadataRetriever retriever)
	{
		TrackMetadata metadata = new TrackMetadata();
		metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		return metadata;
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException e)
		{
			// Nothing is left to free.
		}
	}
}
