/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, reports each
 * outcome by local broadcast, and stores its progress in shared preferences so other components
 * can query it without a running instance. A load reads a file through Playlist.PlaylistLoader,
 * checks its age, builds the playlist, hands it to AudioService and keeps it in a static field. An
 * expand takes that stored playlist, adds tracks from string-array resources through
 * Playlist.PlaylistExpander and may then save it; a save writes the stored playlist. A cancel
 * arrives through onStartCommand on the main thread, where it sets flags that onHandleIntent
 * checks after each long step.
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

public class Audio239908_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcastError reports its name.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Holds the loader of the read or write in progress so the main thread can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance; expand and save both act on whatever playlist
	 * was last stored here.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private static final String ACTION_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio239908.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio239908.PlaylistManager";

	public Audio239908_PlaylistManager() {
		super(Audio239908_PlaylistManager.class.getSimpleName());
		// Stays out of shared preferences until the first setStatus call.
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * True from the service's creation until its destruction, while it has intents to handle.
	 */
	private static volatile boolean active;

	/**
	 * True while the manager runs; its list then reaches the activity by broadcast.
	 */
	static boolean isActive(Context context) {
		// Reads the static flag kept by onCreate and onDestroy; the context is not consulted.
		return active;
	}

	/**
	 * Lets other code seed the playlist that a later expand or save will use.
	 */
	static void setPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		active = true;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so destroying the service does not
		// flag a write in progress.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isReading() || loader.isWriting()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		active = false;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the loader and expander while an earlier intent is still being handled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() with no start id asks the system to stop the service even with
				// intents still queued.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age is 86400000 ms (24 hours); createLoadIntent
				// sends 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;

				// A missing or empty filename gives ERROR_LOADING and an error broadcast, with no
				// filename extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loadPlaylist returns, because a cancel
					// may land mid-read; an expander left from an earlier expand in this instance
					// also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							// AudioService is told first, then the static field is set before the
							// broadcast, so receivers calling getPlaylist see the new playlist.
							AudioService.onPlaylistLoaded(playlist);
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							setPlaylist(playlist);

							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcast);
						}
						else {
							// The status extra tells receivers why nothing loaded: STALE,
							// NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist basePlaylist = Audio239908_PlaylistManager.getPlaylist();
				if (basePlaylist != null) {
					final String basePlaylistId = basePlaylist.id;
					// Each id defaults to 0, which names no resource, so callers must supply all
					// four or getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off even when the save flag is true.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;

					// A cancel already seen skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else {
						final Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.timestamp);
							if (expander != null) {
								final String filesArray[] = res.getStringArray(filesResId);
								final String titlesArray[] = res.getStringArray(titlesResId);
								final String descriptionsArray[] = res.getStringArray(descriptionsResId);
								final String trackTypesArray[] = res.getStringArray(trackTypesResId);

								// The expanded playlist keeps the base playlist's track settings.
								expander.filesPerForwardButtonPress = basePlaylist.filesPerForwardButtonPress;
								expander.systemDirectoriesForTracks = basePlaylist.systemDirectoriesForTracks;
								expander.userDirectoryForTracks = basePlaylist.userDirectoryForTracks;
								expander.externalStorageDirectoryName = basePlaylist.externalStorageDirectoryName;
								expander.ownerClass = basePlaylist.ownerClass;
								// The tracks are added and the playlist built in one call; the
								// result may be null, which gives ERROR_EXPANDING below.
								expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// Checked again because a cancel may arrive while the tracks are being built.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								setPlaylist(expandedPlaylist);

								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								broadcastManager.sendBroadcast(broadcast);
							}

							// Saving comes after the expanded broadcast, so status moves EXPANDED,
							// SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistId);
						}
					}
				}
				else {
					// With no stored playlist there is nothing to expand, so the error carries
					// neither filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null stored playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(Audio239908_PlaylistManager.getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns null in every case but a fresh read; the status records why, and a cancelled read
	 * leaves it at LOADING for the caller to detect.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so time spent reading does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, now 100000000 and a timestamp of 20000000 give age 80000000,
					// within the default 86400000, so FRESH; a future timestamp gives a negative
					// age, which is STALE unless maxAge is 0 or less.
					final long age = now - loader.timestamp;
					// A non-positive maximum age accepts a playlist of any age
					if (!(maxAge <= 0 || (age >= 0 && age <= maxAge))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass, so a missing file reports
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel or onDestroy acts on this write rather than
			// an earlier read.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(Audio239908_PlaylistManager.this, filename);

				// SAVED is set only once write returns without throwing.
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);

				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Error saving playlist

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so getStatus called from another component just afterwards
	 * sees the new value.
	 */
	private void setStatus(final PlaylistStatus status_) {
		status = status_;

		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status_.name());
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status_ = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				status_ = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status_;
	}

	/**
	 * Reads the stored status, not the instance field, so it works without a running instance; a
	 * status left at EXPANDING stays until the next setStatus.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		boolean boolExpanding = false;

		final PlaylistStatus status = getStatus(context);

		boolExpanding = (status == PlaylistStatus.EXPANDING);

		return boolExpanding;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		boolean boolLoadingOrExpanding = false;

		final PlaylistStatus status = getStatus(context);

		boolLoadingOrExpanding = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);

		return boolLoadingOrExpanding;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		boolean boolSavingOrExpanding = false;

		final PlaylistStatus status = getStatus(context);

		boolSavingOrExpanding = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);

		return boolSavingOrExpanding;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio239908_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check, so any saved playlist loads.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * The status extra is always sent; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Extras use a prefix different from ACTION_PREFIX, so sender and receiver must both use these
	 * constants.
	 */
	private static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * ACTION_PREFIX is a compile-time constant, so it is set before these static initializers call
	 * getActionPrefix.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
}
