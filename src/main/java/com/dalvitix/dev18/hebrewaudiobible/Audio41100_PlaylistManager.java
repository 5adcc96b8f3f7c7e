/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued LOAD, EXPAND
 * or SAVE intent at a time, while CANCEL is caught in onStartCommand on the main thread so it can
 * reach the job already running. Each outcome goes out as a local broadcast. A successful load or
 * expansion also becomes the static current playlist and is passed to AudioService, and EXPAND and
 * SAVE take that static playlist as their input. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can query progress through
 * getStatus without an instance.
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

public class Audio41100_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcastManager;

	/**
	 * Last status set by setStatus; broadcastError and broadcastNotLoaded send its name, so
	 * setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loader and expander of the job in progress are volatile because the worker thread writes
	 * them while onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only CANCEL sets this and nothing resets it, so LOAD and EXPAND intents handled later by
	 * this same instance also end as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Shared by every instance and set by setCurrentPlaylist, broadcastLoaded and
	 * broadcastExpanded; EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * True from the service's creation until its destruction, while it has intents to handle.
	 */
	private static volatile boolean active;

	public Audio41100_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio41100_PlaylistManager");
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
		// A read or write still running is flagged CANCELLED, except while status is SAVING, so a
		// save is left to finish its write.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() ||
				playlistLoader.isWriting()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() ||
				playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		active = false;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
			// If the intent's action is CANCEL, mark the service as cancelled, cancel the loader and
			// the expander (if present) and stop the service.
	{
		// onHandleIntent would see CANCEL only after the current job ends, so it is acted on here,
		// before it is queued.
		if (intent != null && Audio41100_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

			if (playlistExpander != null)
				playlistExpander.cancel();

			stopSelf();
		}

		// CANCEL is still queued like any other intent; onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Supported actions: LOAD, EXPAND, and SAVE
		// 	In Extras:
		// 		LOAD: the file name to load from and optionally the maximum age of the playlist.
		// 		EXPAND: the resource ids of the arrays used to expand the current playlist, and
		// 		optionally a file name to save the expanded playlist to.
		// 		SAVE: the file name to save the current playlist to.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);

				// Without the extra the limit is 86400000 ms (24 hours); createLoadIntent passes
				// 0, which turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (FILENAME == null || FILENAME.equals(""))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(FILENAME, null);
					return;
				}
				Playlist playlist = loadPlaylist(FILENAME, maxAge);

				// Checked after the load returns, so a CANCEL that arrived during the read
				// overrides whatever status loadPlaylist set.
				if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
						 || playlistExpander != null && playlistExpander.isCancelled())
				{
					// loading was cancelled; report it and do no more processing
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(FILENAME, null);
					return;
				} else if (playlist != null)
				{
					// AudioService gets the playlist before the broadcast; broadcastLoaded also
					// makes it the current playlist.
					AudioService.onPlaylistLoaded(playlist);
					broadcastLoaded(FILENAME, playlist);
				} else
				{
					// A null result covers stale, missing and unreadable files; loadPlaylist has
					// already set the status that tells which, and the broadcast carries it.
					broadcastNotLoaded(FILENAME);
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// A snapshot of the static field, so a reassignment during expansion does not
				// change which playlist is expanded.
				final Playlist basePlaylist = currentPlaylist;
				final String playlistID;
				Playlist expandedPlaylist = null;

				if (basePlaylist != null)
				{
					playlistID = basePlaylist.id;

					// All four ids are needed: 0 is never a valid resource id, so getStringArray
					// would throw Resources.NotFoundException.
					final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist is still called and reports ERROR_SAVING.
					final boolean SAVE = !"".equals(FILENAME) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Stored in the field before it runs, so CANCEL and onDestroy can
							// reach it during addTracks.
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.timestamp);

							if (playlistExpander != null)
							{
								Playlist.PlaylistExpander expander = playlistExpander;
								// The expanded playlist inherits these settings from the base
								// playlist.
								expander.filesPerForwardButtonPress = basePlaylist.filesPerForwardButtonPress;
								expander.systemDirectoriesForTracks = basePlaylist.systemDirectoriesForTracks;
								expander.userDirectoryForTracks = basePlaylist.userDirectoryForTracks;
								expander.externalStorageDirectoryName = basePlaylist.externalStorageDirectoryName;
								expander.ownerClass = basePlaylist.ownerClass;
								// The four arrays are passed in parallel, then build produces the
								// expanded playlist.
								expandedPlaylist = expander
										.addTracks(res.getStringArray(FILES_RES_ID),
												res.getStringArray(TITLES_RES_ID),
												res.getStringArray(DESCRIPTIONS_RES_ID),
												res.getStringArray(TRACK_TYPES_RES_ID)
										)
										.build();
							}
						}
					}

					// Checked again because a cancel can arrive while addTracks or build is
					// running.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						// expanding was cancelled; report it and do no more processing
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}

					if (expandedPlaylist != null)
					{
						// broadcastExpanded replaces the current playlist, so a later SAVE intent
						// writes the expanded list.
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastExpanded(playlistID, expandedPlaylist);
						if (SAVE)
						{
							// Saving comes after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, FILENAME);
							// savePlaylist method already broadcasts if playlist saved or an error is
							// encountered
						}
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else
				{
					// basePlaylist was null, so just broadcast an empty ERROR_EXPANDING messages
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever the static current playlist holds; a null playlist or filename
				// ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand method
			}
		}
	}

	private Playlist loadPlaylist(final String FILENAME, long maxAgeMilliSecs)
	{
		// Loads the playlist from the given file. Returns null if the playlist is stale, missing,
		// unreadable or the loading was cancelled or failed.

		Playlist attemptedPlaylist = null;

		// Replaces any earlier loader in the field, so cancellation reaches only this read.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// Taken before the read, so time spent reading does not add to the playlist's age.
				final long now = System.currentTimeMillis();
				playlistLoader.read(this, FILENAME);

				// Reported as ERROR_LOADING here; onHandleIntent then changes it to
				// CANCELLED_LOADING when the loader was cancelled.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// For example, with now at 1,000,000 and a stored timestamp of 900,000, the age is
				// 100,000 ms, which is within the 86,400,000 ms default, so the playlist is FRESH.
				// A timestamp later than now gives a negative age, which counts as stale unless
				// the limit is 0 or less.
				long playlistAge = now - playlistLoader.timestamp;
				if (maxAgeMilliSecs <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMilliSecs)
				{
					attemptedPlaylist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			} catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}

		return attemptedPlaylist;
	}

	// saves the given playlist to the given file and broadcasts the result
	private void savePlaylist(Playlist playlist, final String FILENAME)
	{
		if (playlist == null || FILENAME == null || "".equals(FILENAME))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(FILENAME, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader is built around the playlist to write it out; because status is SAVING,
		// onDestroy leaves it alone.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
		{
			return;
		}

		try
		{
			playlistLoader.write(this, FILENAME);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(FILENAME);
		} catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(FILENAME, null);
			return;
		}
	}

	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		// commit writes synchronously, so getStatus called from another component sees the new
		// value at once.
		SharedPreferences sp = getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio41100.PlaylistManager", MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				// Stored by enum name; getStatus maps it back with valueOf.
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = cw.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio41100.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException for a stored name that is no longer a
			// constant, so renaming a PlaylistStatus constant breaks values saved earlier.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		// These helpers read the stored value, not the field, so they work without a service
		// instance.
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
		{
			final PlaylistStatus status = getStatus(cw);
			return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}

		static boolean isSavingOrExpanding(ContextWrapper cw)
		{
			final PlaylistStatus status = getStatus(cw);
			return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}

	public static String getActionPrefix()
	{
		// Matches the start of every ACTION_ constant and of BROADCAST_PREFIX, but not of the
		// EXTRA_ keys, which use a shorter prefix.
		final String ACTION_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio41100.PlaylistManager.";
		return ACTION_PREFIX;
	}

	public static final String ACTION_CANCEL = "com.dalvitix.dev18.hebrewaudiobible.Audio41100.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.dalvitix.dev18.hebrewaudiobible.Audio41100.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.dalvitix.dev18.hebrewaudiobible.Audio41100.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.dalvitix.dev18.hebrewaudiobible.Audio41100.PlaylistManager.action.EXPAND";

	public static final String BROADCAST_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio41100.PlaylistManager.broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";


	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the kind of failure apart by this status name, since every failure shares
		// one action.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The current playlist is set before sending, so receivers calling getCurrentPlaylist
			// get the one just loaded.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(String basePlaylistID, Playlist landmarksPlaylist)
	{
		if (landmarksPlaylist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// As with loading, the expanded playlist becomes current before receivers run, and
			// only its own id is sent.
			currentPlaylist = landmarksPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, landmarksPlaylist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio41100_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 skips the staleness check, so a saved playlist loads whatever its
		// age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}

}
