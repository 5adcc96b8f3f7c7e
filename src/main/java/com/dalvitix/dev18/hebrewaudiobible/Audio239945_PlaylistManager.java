/*
 * An IntentService that loads a playlist from a file, expands it with tracks taken from
 * string-array resources, and saves it, reporting each outcome through local broadcasts. Load,
 * expand and save intents are handled one at a time on the worker thread in onHandleIntent, while
 * cancel intents are caught earlier in onStartCommand on the main thread. There they set flags and
 * cancel the loader or expander, which the worker checks again after each long step. The working
 * playlist sits in a static field shared with other classes and with AudioService, and every
 * status change is written to shared preferences so getStatus works without a running instance.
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

public class Audio239945_PlaylistManager extends IntentService {

	/**
	 * Prefix shared by the four request actions and the five broadcast actions; the extra keys
	 * below are literal strings not built from it.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev18.hebrewaudiobible.Audio239945.PlaylistManager.";
	}
	
	/**
	 * Preference file that holds the persisted status; static so the static getStatus can read
	 * what an instance wrote through setStatus.
	 */
	private static String sharedPrefsFilename = "com.dalvitix.dev18.hebrewaudiobible.Audio239945.PlaylistManager";

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";

	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_LOAD_FAILED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static so it outlives a single service instance: IntentService stops itself once its queue
	 * is empty, and a later EXPAND or SAVE intent still finds the list loaded before.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcaster; 
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent and never cleared here, so any intent still queued in this
	 * instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio239945_PlaylistManager() {
		super(Audio239945_PlaylistManager.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86,400,000 ms, or 24 hours; a value of zero or
				// less turns the age check off.
				final long maxInstallAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty name fails at once; broadcastError drops a null filename, so
				// the broadcast then carries only the status.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxInstallAgeMillis);
				// Checked after the read because a cancel can arrive while the file is being read;
				// onStartCommand sets the flag and the loader state, so either one counts.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null &&  playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before AudioService is told and before the broadcast, so a
						// receiver calling getCurrentPlaylist already sees the new list; the
						// status stays FRESH as set by loadPlaylist.
						currentPlaylist = playlist;
						AudioService.onPlaylistLoaded(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcaster.sendBroadcast(broadcast);
						return; // success
					}
				}
				// Reached when loadPlaylist returned null, and the status extra tells a receiver
				// whether the file was STALE, NOT_FOUND or ERROR_LOADING.
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_LOAD_FAILED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return; // failed, status should indicate error
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local because setCurrentPlaylist can replace the static field from
				// another thread during expansion.
				Playlist intermediatePlaylist = currentPlaylist;
				if (intermediatePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = intermediatePlaylist.id;
				// All four resource ids must be supplied, since each one is passed straight to
				// getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a missing one still passes this test and
				// then makes savePlaylist report ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, intermediatePlaylist != null ? intermediatePlaylist.id : null);
					return;
				} else if (intermediatePlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// The expander keeps the loaded list's id and timestamp, and the metadata
						// below is copied over, so only the tracks differ in the built list.
						playlistExpander = new Playlist.PlaylistExpander(intermediatePlaylist.id, intermediatePlaylist.timestamp);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.title = intermediatePlaylist.title;
							playlistExpander.author = intermediatePlaylist.author;
							playlistExpander.description = intermediatePlaylist.description;
							playlistExpander.artwork = intermediatePlaylist.artwork;
							playlistExpander.ownerClass = intermediatePlaylist.ownerClass;
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked again after building, since a cancel may have come in while the tracks
				// were added.
				if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}

					// Saving runs only after the expanded broadcast, so the status moves from
					// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; if it is null or the filename is missing
				// or empty, savePlaylist broadcasts ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * These checks read the persisted status, not the field, so they work from any component even
	 * when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus checkStatus = getStatus(contextWrapper);
		return checkStatus == PlaylistStatus.LOADING || checkStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus checkStatus = getStatus(contextWrapper);
		return checkStatus == PlaylistStatus.SAVING || checkStatus == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * True from the service's creation until its destruction, while it has intents to handle.
	 */
	private static volatile boolean active;

	/**
	 * True while the manager runs; its list then reaches the activity by broadcast.
	 */
	static boolean isActive(Context context) {
		// The context argument is not used; the flag is set in onCreate and cleared in onDestroy.
		return active;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		active = true;
		// Each path in onHandleIntent sends through this, and IntentService runs onCreate before
		// handling any intent.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is stopped unless a save is running, so a write in progress is allowed to
		// finish; a pending or running expander is cancelled.
		if ((status != PlaylistStatus.SAVING && playlistLoader != null) && (playlistLoader.isReading() || playlistLoader.isWriting())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		active = false;
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy; the queued cancel intent itself does nothing in
		// onHandleIntent.
		if (intent != null) {
			String action = intent != null ? intent.getAction() : null;
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxInstallAgeMillis) {
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so the age runs from the start of the load.
				// With the time at 1,000,000 and a stored timestamp of 900,000, the age is
				// 100,000, and with the default limit the list is FRESH.
				long loadedMillis = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				// On cancel the status is left as LOADING, and the caller's own check then sets
				// CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					long ageMillis = loadedMillis -  playlistLoader.timestamp;
					// a timestamp in the future counts as stale as well
					if (maxInstallAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxInstallAgeMillis)) {
						result = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to tell a missing file from a broken one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the reading loader, and the SAVING status keeps onDestroy from
			// cancelling the write.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or after an IOException from the write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed; the filename and id are added only
		// when they are not null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * The field is set before the write, and commit writes synchronously, so getStatus in another
	 * component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = this.getSharedPreferences(sharedPrefsFilename, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor edit = sharedPrefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
    /**
     * Returns UNKNOWN when nothing is stored yet; only names written by setStatus are expected,
     * because valueOf throws on any other name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(sharedPrefsFilename, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
    }
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio239945_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// With zero the age check is skipped, so any readable file comes back FRESH however old
		// its timestamp is.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always load
		return result;
	}
	
}
