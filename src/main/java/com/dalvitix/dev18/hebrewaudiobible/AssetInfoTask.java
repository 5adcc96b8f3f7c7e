package com.dalvitix.dev18.hebrewaudiobible;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets, from its opened descriptor, and hands
 * them to the callback; null when they cannot be read. The descriptor is closed afterwards.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata>
{
	private final MetadataCallback callback;

	public AssetInfoTask(MetadataCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors)
	{
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return FileInfoTask.read(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			FileInfoTask.release(retriever);
			try
			{
				descriptor.close();
			}
			catch (IOException e)
			{
				// Already closed.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata)
	{
		callback.onMetadataLoaded(metadata);
	}
}
