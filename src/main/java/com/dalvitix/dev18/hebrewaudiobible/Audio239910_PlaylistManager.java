/*
 * Runs as an IntentService that loads a serialized playlist from a file, expands the current
 * playlist into full tracks from string-array resources, and writes playlists back to a file. Each
 * request is an intent whose action is getActionPrefix() plus LOAD, EXPAND, SAVE or CANCEL. The
 * first three run one at a time on the worker thread, while CANCEL is caught on the main thread in
 * onStartCommand so it can stop work already running. Results pass through the static current
 * playlist, calls into AudioService and local broadcasts. EXPAND and SAVE work on that current
 * playlist, so a LOAD or setPlaylist call must come first. Each step records a PlaylistStatus in a
 * field and in SharedPreferences, which the static query helpers read from other components.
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
 * The Audio239910_PlaylistManager handles the loading and saving of playlists, plus the expanding
 * of serialized playlists into fully initialized playlists.
 */
public class Audio239910_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance; set just before each LOADED or EXPANDED
	 * broadcast and read by EXPAND and SAVE as their input.
	 */
	private static Playlist currentPlaylist;

	// Playlist helpers
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Loader and expander are replaced for each request on the worker thread and cancelled from
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Written only on the main thread by CANCEL and read on the worker thread; once set it stays
	 * true for this service instance.
	 */
	private volatile boolean cancelled; // cancel flag
	private LocalBroadcastManager broadcastManager; // for broadcasting notifications
	/**
	 * Held in memory for onDestroy and for the STATUS extra of broadcasts; setStatus also mirrors
	 * it to SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // loading/expanding status

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio239910_PlaylistManager() {
		super("Audio239910_PlaylistManager");
	}

	/**
	 * True from the service's creation until its destruction, while it has intents to handle.
	 */
	private static volatile boolean active;

	/**
	 * True while the manager runs; its list then reaches the activity by broadcast.
	 */
	static boolean isActive(Context context) {
		// The context argument is unused; the answer comes only from the static flag set in
		// onCreate and cleared in onDestroy.
		return active;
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
		active = true;
		// Every broadcast method uses this manager, so none of them may run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * May run while the worker thread is still reading, writing or building, for example after a
	 * CANCEL calls stopSelf().
	 */
	@Override
	public void onDestroy() {
		// Cancel loading/expanding; a running save is left alone
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, but only while it is pending or running.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		active = false;
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL acts at once instead of
	 * waiting behind the request in progress; the intent is still passed on and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancel
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() without a start id stops the whole service, not just this request, so
				// onDestroy follows.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Read intent extras
				String filename = intent.getStringExtra(
						"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
				// Without the extra, a playlist older than 1000*60*60*24 = 86,400,000 ms (one day)
				// counts as stale; createLoadIntent passes 0 to turn that check off.
				long maxAge = intent.getLongExtra(
						"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
						1000 * 60 * 60 * 24);

				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					// Filename not specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation is checked before the result, so a playlist that finished loading
				// just as CANCEL arrived is discarded instead of published.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// Successfully loaded the playlist; Broadcast notification
					if (playlist != null) {
						// Notify the AudioService
						AudioService.onPlaylistLoaded(playlist);

						Intent msg = new Intent();
						msg.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast, so receivers calling
						// getPlaylist() see the new one.
						setPlaylist(playlist);
						msg.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
								filename);
						msg.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(msg);
					}
				} else {
					// Playlist was not loaded (stale, missing or unreadable); broadcast notification
					Intent msg = new Intent();
					msg.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why loading failed: STALE, NOT_FOUND or
					// ERROR_LOADING.
					msg.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS",
							status.name());
					msg.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(msg);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The input is whatever playlist was last published, normally the one the latest
				// LOAD set.
				final Playlist playlist = getPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;

					Playlist expandedPlaylist = null;

					// Read intent extras
					int filesResId = intent.getIntExtra(
							"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String savePath = intent.getStringExtra(
							"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
					// True only when the caller asked for saving and the path is not the empty
					// string; a null path still passes here and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(savePath)
							&& intent.getBooleanExtra(
									"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);

					// Expand serialized playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// Do the expanding
						Resources res = getResources();
						if (res != null) {
							// A new expander is made for each request and given the serialized
							// playlist's metadata before build() runs.
							playlistExpander =
									new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);
							if (playlistExpander != null) {
								playlistExpander.filesPerForwardButtonPress = playlist.filesPerForwardButtonPress;
								playlistExpander.systemDirectoriesForTracks = playlist.systemDirectoriesForTracks;
								playlistExpander.userDirectoryForTracks = playlist.userDirectoryForTracks;
								playlistExpander.externalStorageDirectoryName = playlist.externalStorageDirectoryName;
								playlistExpander.ownerClass = playlist.ownerClass;
								// addTracks receives the four arrays in the order files, titles,
								// descriptions, track types, and build() produces the expanded
								// playlist.
								expandedPlaylist = playlistExpander
										.addTracks(res.getStringArray(filesResId),
												res.getStringArray(titlesResId),
												res.getStringArray(descriptionsResId),
												res.getStringArray(trackTypesResId))
										.build();
							}
						}
					}

					// The expander may have been cancelled from onStartCommand() on the main
					// thread while build() ran.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						// Expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// Successfully expanded the serialized playlist
						setStatus(PlaylistStatus.EXPANDED);

						// Notify the AudioService
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							// Broadcast to let Activity know expanding is finished
							Intent msg = new Intent();
							msg.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							setPlaylist(expandedPlaylist);
							msg.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(msg);
						}

						// Save expanded playlist if specified
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, savePath);
						}
					} else {
						// Unable to expand the playlist; broadcast notification
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Neither a filename nor a playlist id is known, so the error carries only the
					// status.
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getPlaylist();
				String savePath = intent.getStringExtra(
						"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
				// A null current playlist or a missing path ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, savePath);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancel is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the deserialized playlist only when the read succeeded, was not cancelled and is
	 * fresh enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or, on
	 * cancellation, leaves status at LOADING for the caller's cancel check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			// FileNotFoundException is caught ahead of its superclass IOException so a missing
			// file is reported as NOT_FOUND rather than ERROR_LOADING.
			try {
				// The clock is read before reading starts, so the time spent reading does not add
				// to the age.
				final long timeGot = System.currentTimeMillis();
				playlistLoader.read(Audio239910_PlaylistManager.this, filename);
				if (playlistLoader.isCancelled()) {
					// Was cancelled
					playlist = null;
				} else if (playlistLoader.hasFailed()) {
					// Error while loading
					setStatus(PlaylistStatus.ERROR_LOADING);
					playlist = null;
				} else {
					// Successfully loaded playlist
					final long age = timeGot - playlistLoader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// Needs to be refreshed
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// Playlist is up-to-date; Deserialize
						playlist = playlistLoader.createPlaylist(Audio239910_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Playlist file not found
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				// Error Loading the playlist
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	/**
	 * The error flag starts true and is cleared only after write returns, so a null playlist, a
	 * null or empty path, or an IOException each end in ERROR_SAVING and an error broadcast
	 * carrying the path.
	 */
	private void savePlaylist(Playlist playlist, String savePath) {
		boolean errorSaving = true;

		if (playlist != null && savePath != null && !"".equals(savePath)) {
			setStatus(PlaylistStatus.SAVING);

			// Use a new Playlist loader for saving
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			// Replacing playlistLoader makes this writer the object that a CANCEL intent marks as
			// cancelled.
			if (playlistLoader != null) {
				try {
					playlistLoader.write(Audio239910_PlaylistManager.this, savePath);
					// Successfully saved playlist; Broadcast notification
					errorSaving = false;
					setStatus(PlaylistStatus.SAVED);
					Intent msg = new Intent();
					msg.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
							savePath);
					broadcastManager.sendBroadcast(msg);
				} catch (IOException e) {
					// Error while saving
					e.printStackTrace();
					errorSaving = true;
				}
			}

		}

		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savePath, null);
		}
	}

	/**
	 * The preference file name is the action prefix without its trailing dot; commit() writes
	 * synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Save status to SharedPreferences
		SharedPreferences prefs =
				getSharedPreferences(getActionPrefix().substring(0,
						getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing was ever stored; valueOf expects a name written by setStatus
	 * and throws IllegalArgumentException for a name matching no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				contextWrapper.getSharedPreferences(getActionPrefix().substring(0,
						getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status, so it reflects the last setStatus even after the service has
	 * stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit intent aimed at this service; the caller must still start it.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Launch loader to load and update playlist as needed
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Audio239910_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);

		// Max age = 0: the loaded playlist is never treated as stale
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * The STATUS extra comes from the field, so setStatus must run first; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msg;
		msg = new Intent();
		msg.setAction(getActionPrefix() + "broadcast.ERROR");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			msg.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			msg.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(msg);
	}

	/**
	 * Shared by actions, broadcasts and, minus its last character, the preference file name used
	 * by setStatus and getStatus.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev18.hebrewaudiobible.Audio239910.PlaylistManager.";
	}
}
