package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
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
	static <P> Results run(TrackInfoTask<P, ?> task, Results results, P... params) throws InterruptedException
	{
		task.execute(params);
		for (int i = 0; i < 1000 && !results.done; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return results;
	}

	/** The status line gives listeners, bitrate and state; with no song in it the stream's ICY title is read. */
	@Test
	public void streamStatusFromTheServer() throws Exception
	{
		MediaServer server = MediaServer.start(new File("stubs/media"));
		try
		{
			Results results = new Results();
			run(new MetadataFetchTask(results), results, "http://localhost:" + server.getPort() + "/stream");
			assertEquals(1, results.got.size());
			StreamMetadata metadata = (StreamMetadata) results.got.get(0);
			assertEquals(1, metadata.streamStatus);
			assertEquals(128, metadata.bitrate);
			assertEquals(100, metadata.maxListeners);
			assertEquals(0, metadata.currentListeners);
			assertEquals("02 Jonah 1", metadata.getSongTitle());
		}
		finally
		{
			server.stop();
		}
	}

	/** No status page (-1) and no server (-2) are reported with the stream's URL, then the empty status follows. */
	@Test
	public void statusErrorsEndInTheEmptyStatus() throws Exception
	{
		HttpServer noStatus = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		noStatus.start();
		String stream = "http://localhost:" + noStatus.getAddress().getPort() + "/stream";
		Results results = new Results();
		run(new MetadataFetchTask(results), results, stream);
		assertEquals(List.of(stream + " -1", StreamMetadata.empty()), results.got);

		noStatus.stop(0);
		results = new Results();
		run(new MetadataFetchTask(results), results, stream);
		assertEquals(List.of(stream + " -2", StreamMetadata.empty()), results.got);

		assertNull(StreamMetadata.parse("<html><body>Not here</body></html>"));
		assertEquals("A, B", StreamMetadata.parse("<body>1,1,2,10,1,64,A, B</body>").getSongTitle());
	}

	/** An asset's and a file's tags come from the platform's reader; a file it can't read gives none. */
	@Test
	public void assetAndFileTags() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The reader names an asset by its offset in the package, as each asset has its own.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		long offset = app.getAssets().openFd("audio/genesis_1.mp3").getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader");
		ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		Results results = new Results();
		run(new AssetInfoTask(results), results, app.getAssets().openFd("audio/genesis_1.mp3"));
		TrackMetadata metadata = (TrackMetadata) results.got.get(0);
		assertEquals("Reader", metadata.artist);
		assertEquals("2020", metadata.year);

		ShadowMediaMetadataRetriever.addMetadata("/sdcard/ruth.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Writings");
		results = new Results();
		run(new FileInfoTask(results), results, "/sdcard/ruth.mp3");
		assertEquals("Writings", ((TrackMetadata) results.got.get(0)).album);

		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"), new IllegalArgumentException());
		results = new Results();
		run(new FileInfoTask(results), results, "/sdcard/broken.mp3");
		assertEquals(1, results.got.size());
		assertNull(results.got.get(0));
	}

	/** The service copies an asset into the media store as the sound and says so; a file that isn't there is an error. */
	@Test
	public void setRingtoneServiceSetsTheSound() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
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
		SetRingtoneService service = Robolectric.setupService(SetRingtoneService.class);

		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("Genesis 1", "", "genesis_1.mp3", AudioItem.Type.ASSET));
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "audio");
		intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		service.onHandleIntent(intent);
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		try (InputStream copy = app.getContentResolver().openInputStream(sound);
			InputStream asset = app.getAssets().open("audio/genesis_1.mp3"))
		{
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
		}

		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("Gone", "", "/sdcard/gone.mp3", AudioItem.Type.FILE));
		intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
		service.onHandleIntent(intent);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(SetRingtoneService.ACTION_RINGTONE_SET, SetRingtoneService.ACTION_ERROR), answers);
	}
}
