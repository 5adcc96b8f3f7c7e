/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, reports each
 * outcome as a local broadcast, and records the current step as a status name in private shared
 * preferences, which static helpers read back. onHandleIntent dispatches on the intent action.
 * LOAD reads a file and checks its age, EXPAND builds a new playlist from four string-array
 * resources using the static current playlist as a template, and SAVE writes the current playlist.
 * A CANCEL intent is acted on in onStartCommand on the main thread: it sets a flag and marks the
 * running loader or expander cancelled, and the worker checks these after each step. The static
 * current playlist is shared between requests: a successful load or expand replaces it, and expand
 * and save read it.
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

public class Audio239199_PlaylistManager extends IntentService {
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
	 * nothing here clears it for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader for the file being read or written; each load or save replaces it, and the main
	 * thread may set its state to CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Last value given to setStatus; error and not-loaded broadcasts send its name, so it must be
	 * set before they are sent.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so it outlives each service instance: EXPAND uses it as the template and SAVE writes
	 * it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Created in onCreate, which runs before any intent is handled, so the broadcast code can use
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;

	/** An {@link IntentService}. Used to load, expand and save a {@link Playlist}. */
	public Audio239199_PlaylistManager() {
		super("Audio239199_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static void setCurrentPlaylist(Playlist playlist) { Audio239199_PlaylistManager.currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled; in any other state a loader that is
		// still reading or writing is stopped.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) playlistBuilder.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String intentAction = intent.getAction();
			// CANCEL is acted on here because the worker handles one intent at a time and would
			// reach a queued cancel only after the running request ended.
			if (ACTION_CANCEL.equals(intentAction)) {
				cancelled = true;
				if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistBuilder != null) playlistBuilder.cancel();
				stopSelf();
			}
		}
		// The superclass queues every intent for onHandleIntent, CANCEL included, whose branch
		// there does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the playlist from a file, then broadcast the results
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Without the extra the limit is one day; createLoadIntent sends 0, which turns
				// the age check off.
				final long maxAgeMilliSec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, 
					android.text.format.DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips reading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSec);
					
					// A cancel from any source outranks a result, even when a playlist was read.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// AudioService gets the playlist before any listener gets the broadcast.
						AudioService.onPlaylistLoaded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored so a later EXPAND or SAVE works on this playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
						broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the pre-built playlist then broadcast the results
				setStatus(PlaylistStatus.EXPANDING);
				// With nothing stored yet, the else branch below broadcasts ERROR_EXPANDING with
				// no filename or id.
				Playlist playlistIn = currentPlaylist;
				Playlist playlistOut = null;
				String savePlaylistId = null;
				if (playlistIn != null) {
					savePlaylistId = playlistIn.id;
					// Missing resource ids default to 0.
					final int mp3FilesResId = intent.getIntExtra(EXTRA_MP3_FILES_RES_ID, 0);
					final int mp3TitlesResId = intent.getIntExtra(EXTRA_MP3_TITLES_RES_ID, 0);
					final int mp3DescriptionsResId = intent.getIntExtra(EXTRA_MP3_DESCRIPTIONS_RES_ID, 0);
					final int mp3TypesResId = intent.getIntExtra(EXTRA_MP3_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST, false);
	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						filename = null;
						broadcastError(filename, playlistIn.id);
						return;
					} else if (playlistIn != null) {
						// Expand the playlist instance in memory
						Resources resources = getResources();
						if (resources != null) {
							playlistBuilder = new Playlist.PlaylistExpander(playlistIn.id, playlistIn.timestamp);
							if (playlistBuilder != null) {
								// Each id must name a string array, since getStringArray throws
								// Resources.NotFoundException otherwise, as for the default 0.
								String[] mp3Files = resources.getStringArray(mp3FilesResId);
								String[] mp3Titles = resources.getStringArray(mp3TitlesResId);
								String[] mp3Descriptions = resources.getStringArray(mp3DescriptionsResId);
								String[] mp3Types = resources.getStringArray(mp3TypesResId);
	
								playlistBuilder.title = playlistIn.title;
								playlistBuilder.author = playlistIn.author;
								playlistBuilder.description = playlistIn.description;
								playlistBuilder.externalStorageDirectoryName = playlistIn.externalStorageDirectoryName;
								playlistBuilder.ownerClass = playlistIn.ownerClass;
								playlistOut = playlistBuilder.addTracks(mp3Files, mp3Titles, mp3Descriptions, mp3Types)
									.build();
							}
						}
	
					} 
	
					// Checked again after building because a cancel can arrive while addTracks and
					// build run on this thread.
					if (cancelled || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						// A cancel was received while expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Cancel and error broadcasts for expanding carry the playlist id but no
						// filename.
						filename = null;
						broadcastError(filename, savePlaylistId);
					} else if (playlistOut != null) {
						// playlist was expanded and cancel was not received
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlistOut);
						if (playlistOut != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlistOut;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistOut.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving comes after the expanded broadcast, so listeners hear of the new
						// playlist first; the save then sends its own SAVED or error broadcast.
						if (savePlaylist) savePlaylist(playlistOut, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						filename = null;
						broadcastError(filename, savePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
					
			} else if (ACTION_SAVE.equals(action)) {
				// Save the playlist to the specified file
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
 				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// savePlaylist checks the playlist and filename itself; a missing one gives
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/** Loads the specified file if it exists and is fresh enough. */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can cancel the read.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The clock is read before the file, so reading time is not counted in the file's
				// age.
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long fileAge = (now - playlistFile.timestamp);
					// With the one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms old,
					// fileAge exceeds the limit, so the status is STALE and null is returned; a
					// timestamp in the future gives a negative age and is also stale.
					if (maxAgeMilliSec > 0 && (fileAge < 0 || fileAge > maxAgeMilliSec)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so a cancel can reach the write.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) return;
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				// Returning here leaves the error path below to invalid input or a write that
				// threw.
				return;
			} catch (IOException e) { e.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS, status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Reads the stored status rather than the field, so components without the service instance
	 * can query it; returns UNKNOWN when nothing was stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs 
			= contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		} 
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// Counts EXPANDING as loading as well.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * LOADING does not count as busy here; only SAVING and EXPANDING do.
	 */
	static boolean isBusy(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio239199_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		// An age of 0 disables the freshness check, so any readable file is loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
		return intent;
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell a cancel from a failure, and which stage it hit, by this status name.
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Actions and broadcasts share this prefix, so a receiver can match on it.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	private static final String PREFS_NAME
		= "com.dalvitix.dev18.hebrewaudiobible.Audio239199.PlaylistManager";
	private static final String ACTION_PREFIX 
		= "com.dalvitix.dev18.hebrewaudiobible.Audio239199.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from actions and broadcasts.
	 */
	private static final String EXTRA_PREFIX
		= "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.";
	public final static String ACTION_LOAD		
		= ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND	
		= ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE		
		= ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL	
		= ACTION_PREFIX + "action.CANCEL";
	public final static String BROADCAST_ERROR
		= ACTION_PREFIX + "broadcast.ERROR";
	public final static String BROADCAST_PLAYLIST_LOADED
		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED
		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED
		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED
		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String EXTRA_PLAYLIST_FILENAME
		= EXTRA_PREFIX + "extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID
		= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISEC	
		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_STATUS	
		= EXTRA_PREFIX + "extra.STATUS";
	public final static String EXTRA_SAVE_PLAYLIST	
		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_MP3_FILES_RES_ID	
		= EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String EXTRA_MP3_TITLES_RES_ID
		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_MP3_DESCRIPTIONS_RES_ID
		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_MP3_TYPES_RES_ID
		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Key under which setStatus stores the status name and getStatus reads it.
	 */
	private static final String STATUS = "STATUS";
}
