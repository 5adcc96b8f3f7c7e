/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the loaded or expanded playlist in a static field so later requests and other classes in
 * the package can reach it. Load reads a file through a PlaylistLoader and checks its age. Expand
 * rebuilds the current playlist from four string-array resources with a PlaylistExpander. Save
 * writes the current playlist through a new loader. Each step records a PlaylistStatus in a
 * volatile field and in shared preferences for getStatus, and reports the outcome by local
 * broadcast. A CANCEL intent is acted on in onStartCommand on the main thread, so it can flag work
 * already running. Expand needs a current playlist, from an earlier load or setCurrentPlaylist.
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

public class Audio239194_PlaylistManager
extends IntentService
{

	/**
	 * Returns the prefix that every ACTION_ and BROADCAST_ name below starts with.
	 */
	public static String getActionPrefix()
	{
		return "com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.";
	}

	// Actions the IntentService can perform
	public static final String ACTION_LOAD = "com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_ERROR = "com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	// Extras of the received and broadcast Intents
	public static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
	/**
	 * The extra keys lack the Audio239194 segment, so unlike the action names they do not start
	 * with getActionPrefix().
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Read only when the expand intent's filename is not the empty string; when true, a save
	 * follows a successful expand.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds PlaylistStatus.name(), so receivers can turn it back with PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
	
	/**
	 * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
	 * nothing in this class clears it once it is set.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value setStatus stored in preferences; broadcastError and the not-loaded
	 * broadcast send it as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the latest load or save, kept so that a cancel or onDestroy can mark it CANCELLED
	 * while it runs.
	 */
	private volatile Playlist.PlaylistLoader filestore;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Static, so a playlist loaded by one service instance is still there for expand or save after
	 * the service has stopped and been recreated.
	 */
	private static Playlist currPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio239194_PlaylistManager()
	{
		super("Audio239194_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager; it is ready before any intent is handled,
		// because onCreate runs first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, but other reads or writes are marked cancelled;
		// the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if (filestore != null)
			{
				if (
					(filestore.isReading() ||
					 filestore.isWriting())
				)
				{
					// Sets the loader's state field directly, as the CANCEL path does.
					filestore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (builder != null)
		{
			if (
				(builder.isRunning() ||
				 builder.isPending())
			)
			{
				builder.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The intent can be null when the system restarts the service.
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here because onStartCommand runs at once on the main thread, while
			// onHandleIntent would queue CANCEL behind the job it should stop.
			if (Audio239194_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (filestore != null)
				{
					filestore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null)
				{
					builder.cancel();
				}
				stopSelf();
			}
		}

		// The intent is still queued, CANCEL included; onHandleIntent does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio239194_PlaylistManager.ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio239194_PlaylistManager.EXTRA_FILENAME);
				// Defaults to 86400000 ms, one day (24 × 60 × 60 × 1000); createLoadIntent passes
				// 0, which turns off the age check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(Audio239194_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after the load returns, because a cancel can stop the read partway
				// through and leave playlist null with the status still LOADING.
				if (
					(cancelled) || 
					(filestore != null && filestore.isCancelled()) || 
					(builder != null && builder.isCancelled())
			    )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist == null)
				{
					final Intent bi = new Intent();
					bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra(Audio239194_PlaylistManager.EXTRA_STATUS, status.name());
					bi.putExtra(Audio239194_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bi);
					return;
				}
				if (playlist != null)
				{
					// AudioService gets the playlist before it becomes current and before
					// listeners hear of it.
					AudioService.onPlaylistLoaded(playlist);
					final Intent bi = new Intent();
					bi.setAction(BROADCAST_PLAYLIST_LOADED);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					bi.putExtra(Audio239194_PlaylistManager.EXTRA_FILENAME, filename);
					bi.putExtra(Audio239194_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bi);
				}
			} 
			else if (Audio239194_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the current playlist; the intent carries resource
				// ids and no playlist.
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// All four ids default to 0, and Resources.getStringArray throws NotFoundException
				// for an id that does not exist, so callers must send every one.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				String filename = intent.getStringExtra(Audio239194_PlaylistManager.EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename also passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				if ("".equals(filename) == false)
				{
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				Playlist expandedPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
					return;
				} else 
				{
					if (playlist != null)
					{
						Resources r = getResources();
						if (r != null)
						{
							// The expander keeps the current playlist's id and timestamp, and the
							// settings copied below carry the rest of its configuration into the
							// expanded playlist.
							builder = new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);
							if (builder != null)
							{
								String[] audios = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypesArray = r.getStringArray(trackTypesResId);
								builder.filesPerForwardButtonPress = playlist.filesPerForwardButtonPress;
								builder.systemDirectoriesForTracks = playlist.systemDirectoriesForTracks;
								builder.userDirectoryForTracks = playlist.userDirectoryForTracks;
								builder.externalStorageDirectoryName = playlist.externalStorageDirectoryName;
								builder.ownerClass = playlist.ownerClass;
								// The arrays go in the order files, titles, descriptions, track
								// types.
								expandedPlaylist = builder.addTracks(audios, titles, descriptions, trackTypesArray).build();
							}
						}
					}
				}
				
				// Checked again because a cancel from the main thread can reach the builder while
				// addTracks or build runs.
				if (cancelled || (builder != null && builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						final Intent bi = new Intent();
						bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						bi.putExtra(Audio239194_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(bi);
					}

					if (saveAfterExpanding)
					{
						// Runs in the same worker call, so the status goes from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (Audio239194_PlaylistManager.ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; if nothing is, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(Audio239194_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (Audio239194_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Reads the file and returns a playlist only when the read succeeded and the stored timestamp
	 * is fresh; in every other case it returns null and leaves the reason in the status. For
	 * example, with maxAge 86400000 and a file saved 90000000 ms ago, diff exceeds maxAge and the
	 * status becomes STALE. A timestamp in the future gives a negative diff, which is also STALE.
	 * A maxAge of 0 accepts any age. A cancelled read returns null with the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		filestore = new Playlist.PlaylistLoader();
		if (filestore == null)
		{
			return null;
		}
		Playlist playlist = null;
		long millisecs;
		try
		{
			// The time is taken before reading, so time spent on the read does not count toward
			// the age.
			millisecs = System.currentTimeMillis();
			filestore.read(this, filename);
			if (filestore.isCancelled() == false && filestore.hasFailed() == false)
			{
				long diff = millisecs - filestore.timestamp;
				if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
				} else
				{
					playlist = filestore.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} else if (filestore.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (final FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Checks its inputs, then writes through a fresh loader built from the playlist; SAVED is
	 * broadcast with the filename on success, and an IOException gives ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (
			(playlist == null || 
			 filename == null || 
			 "".equals(filename) == true)
		)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		filestore = new Playlist.PlaylistLoader(playlist);
		if (filestore == null)
		{
			return;
		}
		try
		{
			filestore.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent bi = new Intent();
			bi.setAction(BROADCAST_PLAYLIST_SAVED);
			bi.addCategory(Intent.CATEGORY_DEFAULT);
			bi.putExtra(Audio239194_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(bi);
		} catch (final IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Uses commit rather than apply, so the preference is written before the worker goes on and
	 * another component calling getStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences p = this.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager", Context.MODE_PRIVATE);
		if (p == null)
		{
			return;
		}
		final SharedPreferences.Editor e = p.edit();
		if (e == null)
		{
			return;
		}
		e.putString("STATUS", status.name());
		e.commit();
	}

	/**
	 * Reads the status saved by setStatus; the stored string is always a name() value, so valueOf
	 * can map it back, and it yields UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences p = context.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager", Context.MODE_PRIVATE);
		if (p == null)
		{
			return result;
		}
		if (p.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio239194_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Always sends the current status; the filename and playlist id are added only when they are
	 * not null, so receivers must allow for either extra being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent bi = new Intent();
		bi.setAction(Audio239194_PlaylistManager.BROADCAST_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(Audio239194_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			bi.putExtra(Audio239194_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bi);
	}
}
