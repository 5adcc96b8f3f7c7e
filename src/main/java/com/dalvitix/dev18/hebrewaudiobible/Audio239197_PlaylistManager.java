/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time,
 * and reports each outcome as a local broadcast. Each step's status is written to shared
 * preferences, so the static query helpers work from any context, even after the service has
 * stopped. The static currentPlaylist links the actions: LOAD or EXPAND replace it, EXPAND uses it
 * as its template, and SAVE writes it out. CANCEL is handled on the main thread in onStartCommand
 * by flagging and cancelling the active loader or expander, and the worker checks those flags once
 * its step returns.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio239197_PlaylistManager extends IntentService
{
	/**
	 * Holds a reader during LOAD and a writer during saves, replaced on each use; onDestroy and
	 * CANCEL reach it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and cleared nowhere in this class, so every later LOAD or EXPAND
	 * on the same instance ends as cancelled.
	 */
	private volatile boolean		cancelled;
	/**
	 * Mirrors the last value given to setStatus; broadcasts copy its name into their STATUS extra.
	 */
	private volatile        PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance and is shared with callers of getPlaylist
	 * and setPlaylist.
	 */
	private static Playlist		currentPlaylist;

	/**
	 * True from the service's creation until its destruction, while it has intents to handle.
	 */
	private static volatile boolean active;

	public Audio239197_PlaylistManager()
	{
		super("Audio239197_PlaylistManager");

	}

	static void setPlaylist(Playlist result)
	{
		currentPlaylist = result;
	}

	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		active = true;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * True while the manager runs; its list then reaches the activity by broadcast.
	 */
	static boolean isActive(Context context)
	{
		return active;
	}

	@Override
	public void onDestroy()
	{
		// A running read or write is cancelled on shutdown unless a save is under way, so a save
		// in progress is left to finish.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null && (loader.isReading() || loader.isWriting())))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		active = false;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// CANCEL acts here because onStartCommand runs at once on the main thread, whereas
			// onHandleIntent would queue it behind the running job.
			if ("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The superclass still queues every intent, including CANCEL, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time,
	 * but the processing happens on a worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to the same IntentService, but it will
	 * not hold up anything else. When all requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored before the read starts, so isLoadingOrExpanding reports true
				// for the whole read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours; createLoadIntent sends 0, which
				// turns the age check off.
				final long maxAge =
						intent.getLongExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked after loadPlaylist returns and takes priority over
					// any playlist that was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// AudioService is given the playlist before the broadcast goes out.
							AudioService.onPlaylistLoaded(playlist);
							Intent broadcoastIntent = new Intent();
							broadcoastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcoastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers calling
							// getPlaylist already see the new playlist.
							currentPlaylist = playlist;
							broadcoastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
							broadcoastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcoastIntent);
						}
					}
					else
					{
						// A null result without cancellation carries the status left by
						// loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcoastIntent = new Intent();
						broadcoastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcoastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcoastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
						broadcoastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcoastIntent);
					}
				}
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				boolean save = false;
				String filename;
				Playlist playlist = null;

				// Takes a snapshot of the shared playlist, so the steps below use one template
				// even if currentPlaylist is replaced meanwhile.
				Playlist template = currentPlaylist;
				if (template == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String templatePlaylistId = template.id;
					final int filesResId =
							intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId =
							intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId =
							intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId =
							intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, so save can be true; savePlaylist then
					// rejects the null and reports ERROR_SAVING.
					if (!("".equals(filename)))
					{
						save = intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// A cancellation that is already pending returns before any resource arrays
					// are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					}
					else
					{
						if (template != null)
						{
							Resources resources = this.getResources();
							if (resources != null)
							{
								// The new playlist keeps the template's id and timestamp and
								// copies its title, description and storage settings.
								this.expander = new Playlist.PlaylistExpander(template.id, template.timestamp);
								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions =
											resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									expander.title = template.title;
									expander.description = template.description;
									expander.userDirectoryForTracks = template.userDirectoryForTracks;
									expander.externalStorageDirectoryName = template.externalStorageDirectoryName;
									expander.ownerClass = template.ownerClass;

									// The four string arrays are passed as parallel lists, one
									// entry per track.
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					if (cancelled || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
					else if (playlist != null)
					{
						// EXPANDED is stored before the broadcast; a save that follows then moves
						// the stored status on to SAVING and SAVED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							Intent broadcoastIntent = new Intent();
							broadcoastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcoastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the template before receivers can
							// call getPlaylist.
							currentPlaylist = playlist;
							broadcoastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcoastIntent);
						}

						if (save)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
				}
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename =
						intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");

				// If no playlist has been loaded or set, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.action.CANCEL".equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only after a read that is neither cancelled nor failed and passes the age
	 * check; in every other case it returns null and leaves the outcome in status. Example: with
	 * maxAgeMillis 86400000 and a file timestamp 25 hours old, age is 90000000, which is above the
	 * limit, so the status is STALE and the result is null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before reading, so the time spent reading doesn't count toward
				// the file's age.
				final long now = System.currentTimeMillis();
				loader.read(Audio239197_PlaylistManager.this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long age = now - loader.timestamp;

					// A negative age means the stored timestamp is later than now, and that is
					// also treated as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(Audio239197_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (!loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Success sends PLAYLIST_SAVED and returns early. A null playlist, a null or empty filename,
	 * or a write IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// The loader field now holds this writer, which onDestroy leaves running because the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.write(Audio239197_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcoastIntent = new Intent();
				broadcoastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcoastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcoastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcoastIntent);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status is saved with commit, which writes synchronously, so a getStatus call made right
	 * after sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences sharedPref =
				getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted value, so it reports the last status even when no service instance
	 * exists; it returns UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPref =
				context.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			if (sharedPref.contains("STATUS"))
			{
				status =
						PlaylistStatus.valueOf(sharedPref.getString("STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String cachedPlaylist)
	{
		Intent intent =
				new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.action.LOAD", null,
						context,
						Audio239197_PlaylistManager.class);

		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", cachedPlaylist);
		// With max age 0, the maxAgeMillis > 0 test in loadPlaylist fails, so a cached file is
		// never marked STALE.
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); //don't discard anything for being too old
		return intent;
	}

	/**
	 * Reads the status field, so callers set the failing status before calling this, and the
	 * broadcast carries that status.
	 */
	private void broadcastError(String filename, String requestedPlaylistId)
	{
		Intent broadcoastIntent = new Intent();
		broadcoastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.broadcast.ERROR");
		broadcoastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcoastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			broadcoastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
		}
		if (requestedPlaylistId != null)
		{
			broadcoastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", requestedPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcoastIntent);
	}

	public static String getActionPrefix()
	{
		// The common prefix of every action and broadcast name this service uses.
		return "com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.";
	}
}
