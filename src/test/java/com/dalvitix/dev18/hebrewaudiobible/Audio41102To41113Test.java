package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;

/** Audio41102 .. Audio41113: each section as the drawer opens it, and its own rules. */
@RunWith(RobolectricTestRunner.class)
public class Audio41102To41113Test
{
	private AudioTestSupport support;

	@After
	public void close()
	{
		if (support != null)
		{
			support.stop();
		}
	}

	private Activity open(Class<? extends Activity> section) throws Exception
	{
		support = new AudioTestSupport().withMediaServer();
		return support.openFromDrawer(section);
	}

	/** Picks a row's context menu entry of the group. */
	private void select(Activity activity, int group, int position)
	{
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		support.run();
	}

	/**
	 * Each section lists its tracks (the expandable ones with the remote playlist's entries, as
	 * their manager expands it) and plays the first when its row is clicked.
	 */
	@Test
	public void eachSectionListsItsTracksAndPlaysTheFirst() throws Exception
	{
		Object[][] sections = {
			{ Audio41102.class, 4, "Genesis 1" }, { Audio41103.class, 3, "Genesis 1" },
			{ Audio41104.class, 4, "Exodus 1" }, { Audio41105.class, 3, "Exodus 1" },
			{ Audio41107.class, 4, "Genesis 1" }, { Audio41108.class, 3, "Genesis 1" },
			{ Audio41109.class, 4, "Exodus 1" }, { Audio41110.class, 3, "Genesis 1" },
			{ Audio41111.class, 4, "Genesis 1" }, { Audio41112.class, 4, "Genesis 1" },
			{ Audio41113.class, 4, "Exodus 1" },
		};
		for (Object[] section : sections)
		{
			@SuppressWarnings("unchecked")
			Activity activity = open((Class<? extends Activity>) section[0]);
			String name = activity.getClass().getSimpleName();
			assertEquals(name, section[1], ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
			assertEquals(name, section[2], AudioTestSupport.item(activity, 0).title);

			AudioTestSupport.clickRow(activity, 0);
			support.run();
			AudioService service = support.service(AudioService.class);
			assertTrue(name, service.isPlaying());
			assertEquals(name, section[2], service.getCurrentItem().title);
			activity.finish();
			close();
		}
	}

	/**
	 * Where a section's bundled track can't be opened for its tags, these sections keep their own
	 * answer, a toast, where the core shows the item's own info.
	 */
	@Test
	public void ownToastsWhenAnAssetCannotBeRead() throws Exception
	{
		Object[][] sections = {
			{ Audio41104.class, R.string.track_info_unknown_error, true },
			{ Audio41109.class, R.string.error_could_not_get_selected_item, false },
			{ Audio41113.class, R.string.track_info_not_found_file, false },
		};
		for (Object[] section : sections)
		{
			@SuppressWarnings("unchecked")
			Activity activity = open((Class<? extends Activity>) section[0]);
			// Playing hands the section's list to the service, where its folder is changed.
			AudioTestSupport.clickRow(activity, 0);
			support.run();
			support.service(AudioService.class).getPlaylist().folder = "missing";
			select(activity, 6, 0);
			shadowOf(Looper.getMainLooper()).idle();
			String toast = activity.getString((Integer) section[1], AudioTestSupport.item(activity, 0).source);
			assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(toast));
			if ((Boolean) section[2])
			{
				assertEquals(toast, ShadowToast.getTextOfLatestToast());
			}
			activity.finish();
			close();
		}
	}

	/** Audio41105 and Audio41109 title a file's info with its title tag, where the core keeps the item's title. */
	@Test
	public void titleTheInfoWithTheTitleTag() throws Exception
	{
		for (Class<? extends Activity> section : java.util.Arrays.asList(Audio41105.class, Audio41109.class))
		{
			Activity activity = open(section);
			ShadowMediaMetadataRetriever.addMetadata(AudioTestSupport.item(activity, 1).source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Megillat Rut");
			select(activity, 6, 1);
			assertEquals(section.getSimpleName(), "Megillat Rut", AudioTestSupport.info(R.id.title_text));
			activity.finish();
			close();
		}
	}

	/** Audio41111 shares a track with its artist too, once the track's info has read its tags. */
	@Test
	public void sharesTheArtistTheTrackInfoRead() throws Exception
	{
		Activity activity = open(Audio41111.class);
		String psalm = "http://localhost:8089/audio/psalm_23.mp3";
		ShadowMediaMetadataRetriever.addMetadata(psalm, MediaMetadataRetriever.METADATA_KEY_ARTIST, "David");
		select(activity, 6, 1);
		assertEquals("Psalm 23", AudioTestSupport.info(R.id.title_text));

		select(activity, 4, 1);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.listening_to, "Psalm 23 (David) " + psalm), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Audio41113's alarm entry (off in this section, so switched on here) asks for storage; granted
	 * after the screen turned, it sets the track that was asked for.
	 */
	@Test
	public void setsTheAlarmSoundGrantedAfterATurn() throws Exception
	{
		Audio41113 activity = (Audio41113) open(Audio41113.class);
		Field allowed = Audio41113.class.getDeclaredField("alarmAllowed");
		allowed.setAccessible(true);
		allowed.set(activity, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		select(activity, 3, 0);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		Bundle state = new Bundle();
		activity.onSaveInstanceState(state);
		activity.finish();
		Activity turned = Robolectric.buildActivity(Audio41113.class, activity.getIntent()).setup(state).get();
		support.run();
		shadowOf(turned.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		turned.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		support.run();
		try (InputStream copy = turned.getContentResolver().openInputStream(
				RingtoneManager.getActualDefaultRingtoneUri(turned, RingtoneManager.TYPE_ALARM));
			InputStream asset = turned.getAssets().open("audio/exodus_1.mp3"))
		{
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
		}
	}
}
