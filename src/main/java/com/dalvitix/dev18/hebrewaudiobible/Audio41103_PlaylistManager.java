/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. LOAD reads a playlist file, rejects it when it is
 * older than a maximum age, and hands a fresh result to AudioService. EXPAND builds a larger
 * playlist from the current one plus four string-array resources, and SAVE writes the current
 * playlist to a file. The static current playlist is shared state: LOAD and EXPAND replace it, and
 * EXPAND and SAVE read it, so LOAD or setPlaylist must run first. Each step is recorded in a
 * status kept in shared preferences, which static helpers read so other components can tell
 * whether work is in progress, while CANCEL is handled on the main thread by flagging the worker's
 * loader or expander.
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
 * IntentService runs onHandleIntent for queued intents one after another on a single worker thread
 * and stops itself when the queue empties, while onStartCommand runs first on the main thread.
 */
public class Audio41103_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio41103.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";
	private static final String PREFERENCES_NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio41103.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	/**
	 * One day: 60*60*24*1000 = 86,400,000 ms, used when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 60*60*24*1000;

	/**
	 * Static, so it outlives each service instance; other components reach it through getPlaylist
	 * and setPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent runs on the worker. cancelled is only ever set to true, so after CANCEL every
	 * later LOAD or EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio41103_PlaylistManager() {
		super("Audio41103_PlaylistManager");
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING a writing loader is left alone; in any other state a loader still
		// reading or writing is flagged as cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isReading() || playlistLoader.isWriting()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Acted on here rather than in the queue, because onHandleIntent would only see CANCEL
			// after the running request finished; the flags set here are what the worker's later
			// checks detect.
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
		// CANCEL is still passed on and queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			//LOAD
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0, which turns the age check in loadPlaylist off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty name ends as ERROR_LOADING before any file is touched.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a playlist read just before CANCEL
				// is discarded rather than published.
				if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) || 
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (playlist != null) {
					// AudioService gets the playlist before currentPlaylist is replaced and before
					// receivers are told; status stays FRESH on this path.
					AudioService.onPlaylistLoaded(playlist);
					//notify listeners that a playlist has been loaded
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    	// Assigned before sending so a receiver calling getPlaylist sees the new
				    	// playlist.
				    	currentPlaylist = playlist;
				    	broadcast.putExtra(EXTRA_FILENAME, filename);
				    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    	broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					//notify listeners that the playlist could not be loaded
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    	// Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
			    	broadcast.putExtra(EXTRA_STATUS, status.name());
			    	broadcast.putExtra(EXTRA_FILENAME, filename);
			    	broadcastManager.sendBroadcast(broadcast);
				}
			}
			//EXPAND
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// If no LOAD or setPlaylist has set a playlist, the final else reports
				// ERROR_EXPANDING with neither filename nor id.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; with the flag set, savePlaylist then
					// rejects it and reports ERROR_SAVING after the expanded broadcast.
					final boolean saveAfterExpanding = !("".equals(saveFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in the field so CANCEL and onDestroy can reach it while
							// addTracks and build run.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = playlistExpander;
								// Copies the current playlist's metadata onto the expander before
								// the tracks are added and build runs.
								expander.description = playlist.description;
								expander.language = playlist.language;
								expander.author = playlist.author;
								expander.version = playlist.version;
								expander.ownerClass = playlist.ownerClass;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked again after build, since CANCEL may arrive while tracks are being
					// added.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service gets the expanded playlist, as receivers do.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						//notify listeners that a playlist has been expanded
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    	// Replaced before sending so receivers calling getPlaylist see the
					    	// expanded playlist.
					    	currentPlaylist = expandedPlaylist;
					    	broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					    	broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// The save broadcast follows the expanded one; status moves from
							// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveFileName);
							return;
						}
						else {
							return;
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
			    else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
			    }
			}
			//SAVE
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none set, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}
			//CANCEL
			else if (ACTION_CANCEL.equals(action)) {
				//handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// Stored in the field before reading so a CANCEL arriving mid-read can flag it.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return null;
		Playlist playlist = null;
		//try to load the playlist
		try {
			// Taken before the read, so time spent reading does not add to the measured age.
			final long now = System.currentTimeMillis();
			playlistLoader.read(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				long age = now - playlistLoader.timestamp;
				// With maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before now, age
				// exceeds the limit, so the status is STALE and no playlist is built; a timestamp
				// later than now gives a negative age and is also STALE. A maxAgeMillis of 0 or
				// less skips this test.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			else {
				setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
			}
		}
		//if it can't be loaded because the file doesn't exist then
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		//if it can't be loaded because of any other IOException, report an error
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Non-null only when the status was set to FRESH.
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a loader for writing and stores it in the field that onDestroy
			// checks against SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				//notify listeners that a playlist has been saved
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    	broadcast.putExtra(EXTRA_FILENAME, filename);
		    	broadcastManager.sendBroadcast(broadcast);
				// Returning keeps the success path away from the error report below; an
				// IOException from write falls through to it.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory status used by broadcasts and persists its name; commit writes
	 * synchronously, so a getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		//Persist the current status
		SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Lets components outside this service query progress from the persisted name; it gives
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The max age of 0 disables the staleness test in loadPlaylist, so any readable file loads
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio41103_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Failures and cancellations go out as BROADCAST_ERROR carrying the current status name;
	 * filename and playlist id are added only when non-null, so receivers must allow for either to
	 * be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The broadcast actions share this prefix with the request actions, so receivers can recognise
	 * this service's broadcasts from it.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
