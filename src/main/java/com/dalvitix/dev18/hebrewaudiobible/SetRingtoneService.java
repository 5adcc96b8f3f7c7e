package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (an asset, a file or a
 * remote URL) to the external storage's Ringtones, Notifications or Alarms folder, adds the copy
 * to the media store and makes it the default sound of its type. It answers with the local
 * broadcast RINGTONE_SET, or ERROR when that fails.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.example.dev18.hebrewaudiobible.SetRingtoneService.";
	public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ACTION_ERROR = PREFIX + "ERROR";
	/** The AudioItem to set. */
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	/** The playlist's folder, which an asset's path is relative to when set. */
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		String answer = ACTION_ERROR;
		if (item != null && !item.type.isLiveStream())
		{
			try
			{
				RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, folder, type));
				answer = ACTION_RINGTONE_SET;
			}
			catch (IOException | SecurityException e)
			{
				Log.w("SetRingtoneService", "Unable to set " + item.source, e);
			}
		}

		Intent broadcast = new Intent(answer);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Copies the track into the sound type's public folder, under the track's file name, and
	 * returns the copy's media store entry, marked as a sound of the type. From Android 10 the
	 * media store makes the file (naming it apart from an earlier copy); before it, the file is
	 * written to the folder and added in place of an earlier entry of that file.
	 */
	private Uri copy(AudioItem item, String folder, int type) throws IOException
	{
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
			: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = new File(Uri.parse(item.source).getPath()).getName();

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri uri;
		try (InputStream in = open(item, folder))
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(table, values);
				if (uri != null)
				{
					write(in, resolver.openOutputStream(uri));
				}
			}
			else
			{
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				if (!dir.isDirectory() && !dir.mkdirs())
				{
					throw new IOException("Unable to create " + dir);
				}
				File file = new File(dir, name);
				String path = file.getAbsolutePath();
				resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
				write(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, path);
				uri = resolver.insert(table, values);
			}
		}
		if (uri == null)
		{
			throw new IOException("The media store did not take " + name);
		}
		return uri;
	}

	/** The track's bytes: an asset (relative to the folder when set), a remote URL or a file. */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.source : item.source);
		}
		if (item.isUrl())
		{
			URLConnection connection = new URL(item.source).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			return connection.getInputStream();
		}
		return new FileInputStream(item.source);
	}

	/** Copies in to out and closes out. */
	private static void write(InputStream in, OutputStream out) throws IOException
	{
		try (OutputStream output = out)
		{
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
			{
				output.write(buffer, 0, n);
			}
		}
	}
}
