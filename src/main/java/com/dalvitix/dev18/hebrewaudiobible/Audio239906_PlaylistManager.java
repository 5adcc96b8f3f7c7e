/*
 * Runs playlist loading, expansion and saving as queued background work and reports each outcome
 * through in-process broadcasts. LOAD, EXPAND and SAVE intents reach onHandleIntent one at a time
 * on the worker thread. CANCEL is caught in onStartCommand on the main thread, so it can flag the
 * running job through the cancelled flag and the current loader or expander. Each stage records a
 * PlaylistStatus in a field and in shared preferences, so the static helpers can read progress
 * without a service instance. A finished playlist is handed over through the static
 * currentPlaylist, and broadcasts carry only its id and filename.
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

public class Audio239906_PlaylistManager extends IntentService {

	/**
	 * Holds the last loaded or expanded playlist, whether set here or through setPlaylist; EXPAND
	 * and SAVE work on whatever it holds when their intent is handled.
	 */
	private static Playlist currentPlaylist;

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These are volatile because the worker thread writes them while onDestroy and onStartCommand
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still reading or writing is marked cancelled, except while status is SAVING, so
		// a save in progress is left to finish its write.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// A pending or running expansion is stopped as the service goes away.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is checked here, before IntentService queues the intent, because the worker
			// thread is busy with the job being cancelled and would only see this intent after
			// that job ends.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The intent is still passed on, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The name given to super names the IntentService worker thread.
	 */
	public Audio239906_PlaylistManager() {
		super("Audio239906_PlaylistManager");
	}

	// Runs on the worker thread, one intent at a time.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(
					"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");

			// createLoadIntent sends 0 here instead of relying on the default, which turns the age
			// check in loadPlaylist off.
			final long maxAgeMillis = intent.getLongExtra(
					"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
					24 * 60 * 60 * 1000L); // defaults to 24 hrs

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// loadPlaylist returns null on cancel with status still LOADING; this check turns that
			// into CANCELLED_LOADING and an error broadcast instead of a not-loaded one.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// A null result here means stale, missing or failed, and the not-loaded broadcast
			// carries the status that explains which.
			if (playlist != null)
				broadcastPlaylistLoaded(filename, playlist);
			else
				broadcastPlaylistNotLoaded(filename);
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on the static playlist, so a LOAD or setPlaylist must have set it
			// first; otherwise the job ends as ERROR_EXPANDING.
			final Playlist playlist = currentPlaylist;

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError();
				return;
			}

			// The id is kept aside so the error broadcasts below can name the playlist even when
			// no expanded playlist is built.
			final String playlistId = playlist.id;
			Playlist expandedPlaylist = null;

			// Each of these ids defaults to 0 when its extra is missing; they name string array
			// resources read by getStringArray below.
			final int filesResId = intent.getIntExtra(
					"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
					0);

			final int titlesResId = intent.getIntExtra(
					"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
					0);
			final int descriptionsResId = intent.getIntExtra(
					"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					0);

			final int trackTypesResId = intent.getIntExtra(
					"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					0);

			final String filename = intent.getStringExtra(
					"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
			// Saving needs SAVE_AFTER_EXPANDING set true and a filename that is not empty; a null
			// filename passes this test, but savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename))
					&& intent.getBooleanExtra(
							"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);

			// A cancel that arrived before expansion starts skips building entirely.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander is stored in the field before work starts, so CANCEL or
					// onDestroy on the main thread can stop it.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res
								.getStringArray(descriptionsResId);
						String[] trackTypes = res
								.getStringArray(trackTypesResId);

						// The playlist's track settings are copied so the expanded playlist
						// keeps them.
						expander.filesPerForwardButtonPress = playlist.filesPerForwardButtonPress;
						expander.systemDirectoriesForTracks = playlist.systemDirectoriesForTracks;
						expander.userDirectoryForTracks = playlist.userDirectoryForTracks;
						expander.externalStorageDirectoryName = playlist.externalStorageDirectoryName;
						expander.ownerClass = playlist.ownerClass;
						expandedPlaylist = expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}

			// Checked again after building because a cancel can arrive while tracks are added; a
			// cancelled result is dropped even when a playlist was built.
			if (cancelled || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				// Status is set before AudioService is told and the broadcast is sent, so
				// receivers calling getStatus see EXPANDED; the optional save runs last and moves
				// status on to SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE writes whatever the static playlist holds; a null playlist or a null or empty
			// filename ends in ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(
					"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Returns null on cancel, failure, stale data, missing file or IO error. Cancel leaves the
	 * status unchanged from LOADING; failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Replacing the field lets onDestroy and CANCEL act on this read.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.read(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				// check age of loaded playlist data
				long age = currentTime - loader.timestamp;
				// Example: with the 24-hour limit of 86,400,000 ms, data stamped 3,600,000 ms
				// before now has age 3,600,000 and is FRESH, while a stamp later than now gives a
				// negative age and counts as STALE. A limit of 0 or less accepts any age.
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Only a non-null playlist with a filename that is not empty is written; any other case,
		// and a failed write, falls through to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see this write, and because status is
			// SAVING it leaves the write running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Status is also stored under STATUS in private preferences, and commit writes
		// synchronously, so getStatus in another component reads the new value as soon as this
		// returns.
		SharedPreferences sessionAudioPrefs = getSharedPreferences(
				"com.dalvitix.dev18.hebrewaudiobible.Audio239906.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sessionAudioPrefs != null) {
			SharedPreferences.Editor editor = sessionAudioPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when no status has been written; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = cw
				.getSharedPreferences(
						"com.dalvitix.dev18.hebrewaudiobible.Audio239906.PlaylistManager",
						Context.MODE_PRIVATE);
		if (preferences != null)
			if (preferences.contains("STATUS")) {
				String statusName = preferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		return status;
	}

	/**
	 * This and the two helpers below reflect the last stored status, not whether a worker is
	 * running now.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		if (getStatus(cw) == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	/**
	 * Builds an explicit LOAD intent with max age 0, so the stored playlist is accepted whatever
	 * its timestamp.
	 */
	static Intent createLoadIntent(Context cw, String filename) {
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null,
				cw, Audio239906_PlaylistManager.class);
		loadIntent
				.putExtra(
						"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
						filename);
		loadIntent
				.putExtra(
						"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
						0L);
		return loadIntent;
	}

	/**
	 * LocalBroadcastManager delivers only within this process, which is what lets receivers take
	 * the playlist from the static field instead of the intent.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// store playlist for static access without marshalling its data
			currentPlaylist = playlist;

			intent.putExtra(
					"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			// AudioService is given the playlist before the broadcast goes out.
			AudioService.onPlaylistLoaded(playlist);
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// store playlist for static access without marshalling its data
			currentPlaylist = playlist;

			intent.putExtra(
					"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
					filename);
			intent.putExtra(
					"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
				filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can tell
		// why nothing loaded.
		intent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS",
				status.name());
		intent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
				filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError() {
		broadcastError(null, null);
	}

	/**
	 * The STATUS extra is read at the moment of the call, so each caller sets status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			intent.putExtra(
					"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistId != null)
			intent.putExtra(
					"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Prefix for action and broadcast names only; extra keys use a different literal prefix that
	 * is not built from this one, so renaming one does not rename the other.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev18.hebrewaudiobible.Audio239906."
				+ "PlaylistManager.";
	}

}
