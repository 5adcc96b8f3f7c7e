package com.dalvitix.dev18.hebrewaudiobible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the app's services as Android would around an activity under Robolectric: started services
 * get their intents, intent services handle theirs, bound services connect, and MediaPlayer knows
 * each source's length, as a device's decoder would. Used by the tests and the start command.
 */
public class AudioTestSupport
{
	/** Every track lasts this long to the stand-in decoder. */
	public static final int DURATION = 3000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private MediaServer server;

	public AudioTestSupport()
	{
		resetBroadcasts();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		bindable(AudioService.class);
		// The audio cache binds by its START intent; other binds still reach AudioService.
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		services.put(AudioCacheService.class, cache);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
	}

	/**
	 * Drops the receivers that earlier tests' activities left registered: LocalBroadcastManager
	 * keeps one instance for the JVM, while each test has a new application.
	 */
	public static void resetBroadcasts()
	{
		try
		{
			java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Starts the stand-in media server that the sections' remote tracks point at. */
	public AudioTestSupport withMediaServer() throws IOException
	{
		server = MediaServer.start(new File("stubs/media"));
		return this;
	}

	public void stop()
	{
		if (server != null)
		{
			server.stop();
		}
	}

	/** Creates the service and lets bindService reach it. */
	public <T extends Service> T bindable(Class<T> type)
	{
		T service = Robolectric.buildService(type).create().get();
		services.put(type, service);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(new Intent()));
		return service;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type)
	{
		return (T) services.get(type);
	}

	/** Delivers the intents of startService until none is left, and the broadcasts they send. */
	public void run()
	{
		for (int i = 0; i < 100; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
			{
				return;
			}
			try
			{
				Class<?> type = Class.forName(intent.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(type) && !services.containsKey(type))
				{
					Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
				}
				else
				{
					Service service = services.containsKey(type) ? services.get(type) : bindable((Class<? extends Service>) type);
					service.onStartCommand(intent, 0, i);
				}
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/** Opens the launcher, then the section through its drawer entry, with the services running. */
	public <T extends Activity> T openFromDrawer(Class<T> section)
	{
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity launcher = Robolectric.buildActivity(launcherClass(launch), launch).setup().get();
		run();
		ListView drawer = (ListView) launcher.findViewById(R.id.drawer_list);
		int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(section.getSimpleName());
		if (launcher.getClass() == section)
		{
			return section.cast(launcher);
		}
		drawer.performItemClick(null, position, position);
		T activity = Robolectric.buildActivity(section, shadowOf(launcher).getNextStartedActivity()).setup().get();
		run();
		return activity;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> launcherClass(Intent launch)
	{
		try
		{
			return (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Clicks the list's row at the position, as a listener taps it. */
	public static void clickRow(Activity activity, int position)
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
	}

	/** The track at the position of the section's list. */
	public static AudioItem item(Activity activity, int position)
	{
		return (AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	/** The titles of the section's list, in order. */
	public static List<String> titles(Activity activity)
	{
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++)
		{
			titles.add(item(activity, i).title);
		}
		return titles;
	}

	/** Chooses the group's entry of the row's context menu, as a long press offers it. */
	public void choose(Activity activity, int position, int group)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		((PlaylistAdapter.ContextMenuListener) activity).populateContextMenu(menu, position);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				activity.onContextItemSelected(menu.getItem(i));
				run();
				return;
			}
		}
		throw new AssertionError("no menu entry " + group);
	}

	/** Waits for the fetch to end in the info dialog; the text of one of its views, null when hidden. */
	public static String info(int id) throws InterruptedException
	{
		for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
