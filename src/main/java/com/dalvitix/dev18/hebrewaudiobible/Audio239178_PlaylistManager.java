/*
 * Loads a playlist from a file, expands the loaded playlist with tracks taken from string-array
 * resources, and saves a playlist back to a file, all on the IntentService worker thread. Each
 * outcome is reported to listeners through local broadcasts. The most recent loaded or expanded
 * playlist is kept in a static field that outlives the service instance. Every step writes its
 * PlaylistStatus to a private SharedPreferences file, so other components can poll progress
 * through the static getStatus helpers. Cancel requests arrive through onStartCommand on the main
 * thread and flag the loader or expander that the worker thread is currently using.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio239178_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio239178.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.";
	/**
	 * The same name is used by setStatus for writing and by getStatus for reading, so changing it
	 * leaves any previously stored status behind in the old file.
	 */
	private static final String PREFS_FILENAME = ACTION_PREFIX.substring(0, (ACTION_PREFIX.length()-1)); //remove trailing '.'

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private LocalBroadcastManager broadcaster;
	/**
	 * Static so that the playlist survives after the service stops itself once its queue is empty;
	 * both LOAD and EXPAND replace it, and SAVE reads it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives, later LOAD and EXPAND intents handled by
	 * this instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * One field serves both reads and writes; savePlaylist replaces it with a writer.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;

	public Audio239178_PlaylistManager() {
		super("Audio239178_PlaylistManager");
	}

	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A write in progress is left to finish, so that a destroy during SAVING does not cut a
		// file short.
		if(status != PlaylistStatus.SAVING) {
			if(fileTask != null && (fileTask.isReading() || fileTask.isWriting())) {
				fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel can
			// reach a task while the worker is busy with it. The CANCEL intent is still passed to
			// super and is queued, where onHandleIntent ignores it.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default is 24 hours.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if(filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					// Checked after the read returns, so a cancel that arrives mid-read discards
					// even a successfully built playlist.
					if(cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
						return;
					}
					if(newPlaylist != null) {
						if(newPlaylist != null) {
							// AudioService is notified before the static field is replaced and
							// before listeners hear the broadcast.
							AudioService.onPlaylistLoaded(newPlaylist);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(newPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						return;
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is whatever loadPlaylist left behind, for example STALE when
						// the file is older than the allowed age, or NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
						return;
					}
				} else {
					// Covers a missing or empty filename extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				Playlist expandedPlaylist = null;
				if(playlist != null) {
					playlistId = playlist.id;
					// Each resource extra defaults to 0, which is not a valid resource id, so
					// getStringArray below throws Resources.NotFoundException unless all four
					// extras are supplied.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						return;
					} else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The expander starts from the loaded playlist's id and timestamp, and
							// the metadata copied below carries over into the built playlist.
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);
							if(expandTask != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandTask.description = playlist.description;
								expandTask.language = playlist.language;
								expandTask.author = playlist.author;
								expandTask.category = playlist.category;
								expandTask.ownerClass = playlist.ownerClass;
								expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				// Checked after build, so a cancel during expansion discards the result.
				if(cancelled || (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
					return;
				} else if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if(expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// The save runs in the same worker call, after the expanded playlist has been
					// broadcast.
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
					return;
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist has been loaded, or the filename extra is missing, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if(ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
				return;
			}
		}
	}

	/**
	 * Returns a playlist only when the read succeeds and the file is fresh. now is taken before
	 * the read. With the default age of 86,400,000 ms and a file stamped two days earlier,
	 * loadedAge is 172,800,000, so the status becomes STALE and null is returned. A max age of 0
	 * or less turns the age check off. When the check is on, a timestamp in the future gives a
	 * negative age and also counts as stale. The local variable hides the static field of the same
	 * name.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist loadedPlaylist = null;
		fileTask = new Playlist.PlaylistLoader();
		if(fileTask == null) return null;
		try {
			long now = System.currentTimeMillis();
			fileTask.read(this, filename);
			if(!fileTask.isCancelled() && !fileTask.hasFailed()) {
				long loadedAge = now - fileTask.timestamp;
				if(maxAgeMilliseconds > 0 && (loadedAge < 0 || loadedAge > maxAgeMilliseconds)) {
					// too old
					setStatus(PlaylistStatus.STALE);
				} else {
					loadedPlaylist = fileTask.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} else if(!fileTask.isCancelled()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	/**
	 * Every failure, including a null playlist or an empty filename, falls through to ERROR_SAVING
	 * and an error broadcast. Only a successful write returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(playlist);
			if(fileTask == null) return;
			try {
				fileTask.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value as soon as
	 * this returns; that is acceptable because callers run on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name no longer matches an enum
	 * constant, for example after a constant is renamed.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = c.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isBusyLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts here as well as in isBusyLoading, so both checks report busy during an
	 * expand.
	 */
	static boolean isBusySaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The max age is set to 0, which makes loadPlaylist skip the staleness check and accept a file
	 * of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio239178_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Reads status at send time, so callers must call setStatus before calling this.
	 */
	private void sendError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
