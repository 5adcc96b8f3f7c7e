/*
 * Runs on a background worker thread to load, expand and save a playlist, and reports each outcome
 * to the app through local broadcasts. Loading and saving go through a Playlist.PlaylistLoader.
 * Expanding goes through a Playlist.PlaylistExpander, which adds tracks from four string-array
 * resources to the current playlist. The resulting playlist is held in a static field that other
 * code reads via getPlaylist, and AudioService is told after each successful load or expand. Every
 * status change is also written to a private SharedPreferences file, so the static query helpers
 * work without an instance.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio239185_PlaylistManager extends IntentService {
	/**
	 * Request actions; all four share the prefix returned by getActionPrefix.
	 */
	static final String ACTION_LOAD = "com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.action.CANCEL";
	/**
	 * Result broadcasts sent through LocalBroadcastManager, so only receivers inside this app see
	 * them.
	 */
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_ERROR = "com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys; unlike the actions they lack the Audio239185 segment, so they must be used
	 * exactly as declared.
	 */
	static final String EXTRA_FILENAME = "com.example.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.example.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.example.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.example.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.example.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.example.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile. savePlaylist also reuses it for writing.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Only ever set to true, by a CANCEL intent. The load and expand branches check it to discard
	 * their results.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status; setStatus also persists it, and broadcasts report its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance. EXPAND and SAVE read it as input; a
	 * successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	public Audio239185_PlaylistManager() {
		super("Audio239185_PlaylistManager");
	}

	/**
	 * True from the service's creation until its destruction, while it has intents to handle.
	 */
	private static volatile boolean active;

	/**
	 * True while the manager runs; its list then reaches the activity by broadcast.
	 */
	static boolean isActive(Context context) {
		// The context is not used; the result depends only on the flag set in onCreate and cleared
		// in onDestroy.
		return active;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		active = true;
		// Created here because every broadcast in onHandleIntent depends on it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is left alone while status is SAVING, so a write in progress can finish. Otherwise
	 * a loader still reading or writing is marked CANCELLED, and a pending or running expander is
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel any lingering tasks that haven't finished yet.
		if (status != PlaylistStatus.SAVING && loadTask != null) {
			if (loadTask.isReading() || loadTask.isWriting()) {
				loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		active = false;
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued. CANCEL is acted on here because
	 * onHandleIntent handles intents one at a time and would see CANCEL only after the work it
	 * should stop. The intent is still queued, but the CANCEL branch in onHandleIntent does
	 * nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any lingering tasks.
				cancelled = true;
				if (loadTask != null) loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expandTask != null) expandTask.cancel();
				stopSelf();	// Stop this service only (not AudioService)
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With the extra absent the limit is 86,400,000 ms, which is 24 hours.
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
					// Cancellation is checked first, so a cancel beats a playlist that was loaded
					// anyway. expandTask may be left over from an earlier EXPAND in this instance.
					if (cancelled || (loadTask != null && loadTask.isCancelled())
							|| (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						Intent intentNotLoadedBroadcast = new Intent();
						intentNotLoadedBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						intentNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intentNotLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
						intentNotLoadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(intentNotLoadedBroadcast);
					} else {
						// The playlist is stored before the broadcast, which carries only its id,
						// so a receiver can fetch it via getPlaylist.
						Audio239185_PlaylistManager.setPlaylist(playlist);
						AudioService.onPlaylistLoaded(playlist);
						Intent intentLoadBroadcast = new Intent();
						intentLoadBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						intentLoadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intentLoadBroadcast.putExtra(EXTRA_FILENAME, fileName);
						intentLoadBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intentLoadBroadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					// A missing id arrives as 0, which is not a valid resource id. getStringArray
					// then throws Resources.NotFoundException, which nothing here catches, so
					// callers must supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String newFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test. savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(newFileName) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// This early check skips reading resources and building the expander when a
					// cancel has already arrived.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						if (playlistToExpand != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander gets the source playlist's id and timestamp, and
								// its descriptive fields are copied across. The four arrays are
								// then added as tracks and built into a new playlist.
								expandTask = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.timestamp);
								if (expandTask != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expandTask.description = playlistToExpand.description;
									expandTask.title = playlistToExpand.title;
									expandTask.author = playlistToExpand.author;
									expandTask.artwork = playlistToExpand.artwork;
									expandTask.ownerClass = playlistToExpand.ownerClass;
									playlist = expandTask.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// Checked again after building, since a cancel may arrive during addTracks.
					if (cancelled || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio239185_PlaylistManager.setPlaylist(playlist);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newIntent);							
						}
						// The save runs right away on this worker thread, so status moves from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, newFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}
	
	/**
	 * Returns a playlist only when the read succeeds and the file is fresh, otherwise null with
	 * the reason recorded in status. For example, with now 10,000,000, a file timestamp of
	 * 9,000,000 and a limit of 86,400,000, the elapsed 1,000,000 is within the limit and the file
	 * counts as FRESH.
	 */
	private Playlist loadPlaylist(String fileName, long intentTimeoutMilliseconds) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				long tsNow = System.currentTimeMillis();
				loadTask.read(this, fileName);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					long tsElapsed = tsNow - loadTask.timestamp;
					// A negative elapsed time, where the file's timestamp is later than now, also
					// counts as stale. A limit of 0 or less skips this check.
					if (intentTimeoutMilliseconds > 0 && (tsElapsed < 0 || tsElapsed > intentTimeoutMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loadTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * The loader is stored in loadTask so onDestroy sees it, and its SAVING exception applies. A
	 * null playlist, an empty or null name, or an IOException all fall through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		try {
			if (playlist != null && fileName != null && !"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);
				loadTask = new Playlist.PlaylistLoader(playlist);
				if (loadTask == null) {
					return;
				}
				loadTask.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent newIntent = new Intent();
				newIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(newIntent);
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If still here, we've failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * The preferences file name is the action prefix minus its trailing dot, and getStatus must
	 * derive the same name. commit writes synchronously, so the value is stored before this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final String PREFS_NAME = getActionPrefix().substring(0,  getActionPrefix().length() - 1); 
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Stored names come only from setStatus, so valueOf can map them back. The value stays after
	 * the service stops, so it shows the last status written, not whether work is running;
	 * isActive answers that.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String PREFS_NAME = getActionPrefix().substring(0,  getActionPrefix().length() - 1); 
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A maximum age of 0 turns off the staleness check, so any readable saved file loads.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio239185_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Always carries the current status. The file name and playlist id are added only when given,
	 * so receivers must allow for either being absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intentErrorBroadcast = new Intent();
		intentErrorBroadcast.setAction(ACTION_BROADCAST_ERROR);
		intentErrorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentErrorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) intentErrorBroadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) intentErrorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intentErrorBroadcast);
	}
	
	public static String getActionPrefix() {
		return "com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.";
	}
}
