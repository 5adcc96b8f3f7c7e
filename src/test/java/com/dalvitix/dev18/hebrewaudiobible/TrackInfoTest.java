package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Track info, share and ringtone of Audio239171's context menu, and the tasks and service behind them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private AudioTestSupport support;
	private Audio239171 activity;

	/** Opens the section as the drawer does, its remote tracks served by the stand-in media server. */
	private void open() throws Exception
	{
		support = new AudioTestSupport().withMediaServer();
		activity = support.openFromDrawer(Audio239171.class);
	}

	@After
	public void close()
	{
		if (support != null)
		{
			support.stop();
		}
	}

	/** Picks a track's context menu entry: group 6 track info, 2 notification sound, 4 share. */
	private void select(int group, int position)
	{
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		support.run();
	}

	/** An asset's and a remote file's tags, as the platform's reader gives them, with the item's own text. */
	@Test
	public void trackInfoOfAnAssetAndARemoteFile() throws Exception
	{
		open();
		// The reader names an asset by its offset in the package, which is its own.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor asset = activity.getAssets().openFd("audio/genesis_1.mp3"))
		{
			ShadowMediaMetadataRetriever.addMetadata("asset@" + asset.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Moses");
		}
		ShadowMediaMetadataRetriever.addMetadata("http://localhost:8089/audio/psalm_23.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tehillim");

		select(6, 0);
		assertEquals("Genesis 1", AudioTestSupport.info(R.id.title_text));
		assertEquals("Moses", AudioTestSupport.info(R.id.artist_text));
		assertNull(AudioTestSupport.info(R.id.album_text));
		assertEquals("Bereshit, chapter one", AudioTestSupport.info(R.id.description_text));

		select(6, 2);
		assertEquals("Psalm 23", AudioTestSupport.info(R.id.title_text));
		assertEquals("Tehillim", AudioTestSupport.info(R.id.album_text));
		assertNull(AudioTestSupport.info(R.id.artist_text));
	}

	/** A live stream's status line and, as the line names no song yet, the title from the stream's ICY metadata. */
	@Test
	public void trackInfoOfTheLiveStream() throws Exception
	{
		open();
		select(6, 5);
		String n = System.getProperty("line.separator");
		assertEquals("Hebrew Bible Radio" + n + n + "02 Jonah 1", AudioTestSupport.info(R.id.title_text));
		assertEquals(activity.getString(R.string.metadata_status_online) + n + activity.getString(R.string.metadata_current_listeners, 0, 0)
				+ n + activity.getString(R.string.metadata_peak_listeners, 0) + n + activity.getString(R.string.metadata_max_listeners, 100)
				+ n + activity.getString(R.string.metadata_bitrate, 128), AudioTestSupport.info(R.id.shoutcast_text));
	}

	/** With the stream's server down the item's own text shows; with no item to ask about, a toast says so. */
	@Test
	public void trackInfoErrors() throws Exception
	{
		open();
		support.stop();
		select(6, 5);
		assertEquals("Hebrew Bible Radio", AudioTestSupport.info(R.id.title_text));
		assertNull(AudioTestSupport.info(R.id.shoutcast_text));
		assertEquals("A live reading of the Prophets", AudioTestSupport.info(R.id.description_text));

		activity.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/** Turned while an asset's info is being read: the new screen asks again before its list is back, and the info shows. */
	@Test
	public void trackInfoOutlivesARotationBeforeTheListLoads() throws Exception
	{
		open();
		Bundle state = new Bundle();
		state.putParcelable("GettingTrackInfo", AudioTestSupport.item(activity, 0));
		Robolectric.buildActivity(Audio239171.class).setup(state).get().showDialog(3);
		support.run();
		assertEquals("Genesis 1", AudioTestSupport.info(R.id.title_text));
	}

	@Test
	public void sharesATrack() throws Exception
	{
		open();
		select(4, 2);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(activity.getString(R.string.listening_to, "Psalm 23 http://localhost:8089/audio/psalm_23.mp3"),
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The section's notification entry (off in this section, so switched on here) copies the track and sets it; a live stream is refused. */
	@Test
	public void setsATrackAsNotificationSound() throws Exception
	{
		open();
		Field enabled = Audio239171.class.getDeclaredField("notificationMenuEnabled");
		enabled.setAccessible(true);
		enabled.set(activity, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		select(2, 0);
		try (InputStream copy = activity.getContentResolver().openInputStream(
				RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
			InputStream asset = activity.getAssets().open("audio/genesis_1.mp3"))
		{
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
		}

		select(2, 5);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	/** Before Android 10, a track set again as the alarm keeps its copy, though the media store drops the earlier entry's file with it. */
	@Test
	public void setsATrackAgainBeforeAndroid10() throws Exception
	{
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreBefore10.class, MediaStore.AUTHORITY);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("Genesis 1", "", "genesis_1.mp3", AudioItem.Type.ASSET));
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "audio");
		intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "genesis_1.mp3").isFile());
	}

	/** The media store's audio table before Android 10, as far as the service uses it: deleting an entry deletes its file. */
	public static class MediaStoreBefore10 extends ContentProvider
	{
		private final List<String> paths = new ArrayList<String>();

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
			return ContentUris.withAppendedId(uri, paths.size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return paths.remove(selectionArgs[0]) && new File(selectionArgs[0]).delete() ? 1 : 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}
	}

	/** What a task hands its listener, in order; done once the result came. */
	static class Results implements MetadataFetchTask.ResultListener, MetadataCallback
	{
		final List<Object> got = new ArrayList<Object>();
		volatile boolean done;

		@Override
		public void onSuccess(StreamMetadata metadata)
		{
			got.add(metadata);
			done = true;
		}

		@Override
		public void onError(String url, int status)
		{
			got.add(url + " " + status);
		}

		@Override
		public void onMetadataLoaded(TrackMetadata metadata)
		{
			got.add(metadata);
			done = true;
		}
	}

	/** Runs the task as the app does and waits for its result on the main thread. */
	@SafeVarargs
	static <P> List<Object> run(TrackInfoTask<P, ?> task, Results results, P... params) throws InterruptedException
	{
		task.execute(params);
		for (int i = 0; i < 1000 && !results.done; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return results.got;
	}

	/** A server without a status page is reported (-1) before the empty status; a page that isn't a status line is none. */
	@Test
	public void statusPageErrors() throws Exception
	{
		HttpServer noStatus = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		noStatus.start();
		String stream = "http://localhost:" + noStatus.getAddress().getPort() + "/stream";
		Results results = new Results();
		assertEquals(List.of(stream + " -1", StreamMetadata.empty()), run(new MetadataFetchTask(results), results, stream));
		noStatus.stop(0);

		assertNull(StreamMetadata.parse("<html><body>Not here</body></html>"));
		assertEquals("A, B", StreamMetadata.parse("<body>1,1,2,10,1,64,A, B</body>").getSongTitle());
	}

	/** A file that the reader can't read gives no tags; the service answers ERROR for it and sets nothing. */
	@Test
	public void unreadableFile() throws Exception
	{
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/gone.mp3"), new IllegalArgumentException());
		Results results = new Results();
		assertEquals(1, run(new FileInfoTask(results), results, "/sdcard/gone.mp3").size());
		assertNull(results.got.get(0));

		Context app = RuntimeEnvironment.getApplication();
		AudioTestSupport.resetBroadcasts();
		final List<String> answers = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
		filter.addAction(SetRingtoneService.ACTION_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				answers.add(intent.getAction());
			}
		}, filter);
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("Gone", "", "/sdcard/gone.mp3", AudioItem.Type.FILE));
		intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(SetRingtoneService.ACTION_ERROR), answers);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
