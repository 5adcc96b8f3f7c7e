/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, driven by intents
 * built from the ACTION_ constants and their extras. onHandleIntent dispatches each action:
 * loadPlaylist and savePlaylist do the file work through Playlist.PlaylistLoader, and expansion
 * builds a new playlist from string-array resources with Playlist.PlaylistExpander. Each step
 * records a PlaylistStatus in a field and in shared preferences, which the static getStatus
 * helpers read. Results go out as local broadcasts. A CANCEL intent is acted on at once in
 * onStartCommand.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent for queued intents one after another on a single worker
 * thread, while onCreate, onStartCommand and onDestroy run on the main thread; the volatile fields
 * below are what the two threads share.
 */
public class Audio239955_PlaylistManager extends IntentService {

//  _________________________________________________
// |_________________________________________________|
// |                 OTHERS                          |
// |_________________________________________________|
// |_________________________________________________|
//  
	
	private static final String SHARED_PREFERENCES_NAME					= "com.dalvitix.dev18.hebrewaudiobible.Audio239955.PlaylistManager";
	/**
	 * Key under which setStatus stores the status name and getStatus reads it back.
	 */
	private static final String SHARED_PREFERENCES_KEY_STATUS			= "STATUS";
	
	/**
	 * Each action string is the shared prefix plus a suffix, and onStartCommand and onHandleIntent
	 * match it with equals.
	 */
	public static final String ACTION_LOAD 								= (getActionPrefix() + "action.LOAD");
	public static final String ACTION_EXPAND 							= (getActionPrefix() + "action.EXPAND");
	public static final String ACTION_SAVE 								= (getActionPrefix() + "action.SAVE");
	public static final String ACTION_CANCEL 							= (getActionPrefix() + "action.CANCEL");
	
	// IN (extras)
	public static final String EXTRA_FILENAME							= ("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
	public static final String EXTRA_TITLES_RES_ID						= ("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID");
	public static final String EXTRA_DESCRIPTIONS_RES_ID				= ("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID");
	public static final String EXTRA_FILES_RES_ID						= ("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID");
	public static final String EXTRA_TRACK_TYPES_RES_ID					= ("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID");
	public static final String EXTRA_SAVE_AFTER_EXPANDING				= ("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING");

	/**
	 * The LOAD action reads this as a long, falling back to the one-day default; 0 or a negative
	 * value turns the staleness check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS					= ("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS");

	// OUT (extras)
	private static final String EXTRA_STATUS 							= ("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
	/**
	 * Sent with LOADED, EXPANDED and error broadcasts so receivers can tell which playlist a
	 * result belongs to.
	 */
	public static final String EXTRA_PLAYLIST_ID						= ("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID");
	// NOTE EXTRA_FILENAME is also used as an OUT
	
	// broadcasts
	public static final String BROADCAST_ERROR 							= (getActionPrefix() + "broadcast.ERROR");
	public static final String BROADCAST_PLAYLIST_EXPANDED 				= (getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	public static final String BROADCAST_PLAYLIST_LOADED 				= (getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 			= (getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	public static final String BROADCAST_PLAYLIST_SAVED 				= (getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	
	// defaults
	public static final long DEFAULT_PLAYLIST_MAX_AGE					= (86400000L);
	
	/**
	 * Static, so it outlives a service instance; successful LOAD and EXPAND jobs replace it, and
	 * EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist								= null;
	
	/**
	 * Last status set by this instance; its name is put into the NOT_LOADED and ERROR broadcasts.
	 */
	private volatile PlaylistStatus status;
	/**
	 * The job's loader and expander are kept here so a cancel handled on the main thread can flag
	 * them while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this and nothing resets it, so after a CANCEL the LOAD and EXPAND
	 * paths of this instance report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Created in onCreate; every result is sent through it, so broadcasts stay within the app
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio239955_PlaylistManager() {
		super("Audio239955_PlaylistManager");
		// Each new instance starts its in-memory status at UNKNOWN; the stored preference value is
		// not read back here.
		status = PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix() { return ("com.dalvitix.dev18.hebrewaudiobible.Audio239955.PlaylistManager."); }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return (currentPlaylist); }
	
	// **************************************************************************************************
    // **************************************************************************************************
    // android
    // **************************************************************************************************
    // **************************************************************************************************
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast in this class goes
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// On shutdown an active read or write is flagged as cancelled, except while the status is
		// SAVING, when the loader is not flagged.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if ((loader.isReading()) || (loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			// A pending or running expansion is cancelled, and the worker's check after build then
			// reports CANCELLED_EXPANDING.
			if ((expander.isPending()) || (expander.isRunning())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent,  int flags, int startId) { 
		// CANCEL is handled here on the main thread because onHandleIntent would only reach it
		// after the current job; it flags the loader and expander in use and stops the service.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The intent is still passed on and queued, CANCEL included; onHandleIntent does nothing
		// for CANCEL.
		return (super.onStartCommand(intent, flags, startId)); 
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// For example, a playlist saved 25 hours ago has an age of 90,000,000 ms, above
				// the 86,400,000 ms default, and comes back STALE.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading is still discarded if a cancel arrived meanwhile.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// AudioService gets the playlist before it becomes the current playlist
						// and before receivers hear of it.
						AudioService.onPlaylistLoaded(playlist);
						if (playlist != null) {
							// broadcast playlist loaded
							Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							bintent.putExtra(EXTRA_FILENAME, filename);
							bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bintent);
						}
					} else {
						// broadcast playlist NOT loaded
						Intent bintent = new Intent();
						bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status says why nothing was loaded, e.g. STALE, NOT_FOUND or
						// ERROR_LOADING.
						bintent.putExtra(EXTRA_STATUS, status.name());
						bintent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bintent);
					}
				} else {
					// A null or empty filename ends as ERROR_LOADING without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Read once so the whole expansion works from one playlist even if the static
				// field is replaced meanwhile.
				Playlist orig = currentPlaylist;
				if (orig != null) {
					final String playlistId = orig.id;
					// All four resource ids must be supplied; the default of 0 names no resource.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the SAVE_AFTER_EXPANDING flag is true and the
					// filename is not empty; a null filename still passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saving = !"".equals(filename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orig.id);
						return;
					} else if ((orig != null) && (getResources() != null)) {
						// The expander is seeded with the original's id and timestamp; the error
						// broadcasts below report the original's id.
						expander = new Playlist.PlaylistExpander(orig.id, orig.timestamp);
						if (expander != null) {
							final String[] files = getResources().getStringArray(filesResId);
							final String[] titles = getResources().getStringArray(titlesResId);
							final String[] descriptions = getResources().getStringArray(descriptionsResId);
							final String[] types = getResources().getStringArray(trackTypesResId);
							// Carries the original playlist's storage settings over to the expanded
							// one.
							expander.filesPerForwardButtonPress = orig.filesPerForwardButtonPress;
							expander.systemDirectoriesForTracks = orig.systemDirectoriesForTracks;
							expander.userDirectoryForTracks = orig.userDirectoryForTracks;
							expander.externalStorageDirectoryName = orig.externalStorageDirectoryName;
							expander.ownerClass = orig.ownerClass;
							// This runs on the worker thread, so a cancel from onStartCommand can
							// reach the expander while it works and the check below discards the
							// result.
							playlist = expander.addTracks(files, titles, descriptions, types).build();
						}
					}
					if ((cancelled) || ((this.expander != null) && (this.expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// broadcast playlist expanded
							Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bintent);
						}
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or an error for the file.
						if (saving) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a null or empty filename makes savePlaylist set
				// ERROR_SAVING and broadcast an error.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
//  _________________________________________________
// |_________________________________________________|
// |                 METHODS                         |
// |_________________________________________________|
// |_________________________________________________|
//  
    
    // **************************************************************************************************
    // **************************************************************************************************
    // helpers
    // **************************************************************************************************
    // **************************************************************************************************
    
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns a playlist only when the read succeeded, was not cancelled and is fresh enough;
		// every other outcome returns null with the reason left in status.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before the read, so time spent reading does not add to the age.
				final long now = System.currentTimeMillis();
				loader.read(this, filename); // synchronous!
				// A cancelled load returns null and leaves the status unchanged.
				if (loader.isCancelled()) {
					// NOP
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long age = now - loader.timestamp;
					// A negative age means the file's timestamp lies after now and also counts as
					// stale; e.g. a timestamp 1,000 ms in the future gives age -1,000, which is
					// STALE.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is created only after the age check, so a stale file is
						// never turned into a Playlist.
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// is told apart as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (playlist);
	}
	
	/**
	 * Writes the playlist through a loader wrapped around it; success ends in a SAVED broadcast
	 * carrying the filename, and a failure or missing input ends in ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field, where onDestroy sees it, but onDestroy leaves the loader
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename); // synchronous
					// Reached only when write returns without throwing, so an IOException falls
					// through to the error branch below.
					success = true;
					setStatus(PlaylistStatus.SAVED);
					Intent bintent = new Intent();
					bintent.setAction(BROADCAST_PLAYLIST_SAVED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					bintent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bintent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field and the preference are both updated, so this instance's broadcasts and other
		// components calling getStatus see the same value.
		this.status = status;
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCES_KEY_STATUS, status.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status last written by any instance, or UNKNOWN if none is stored; valueOf accepts
	 * only constant names, which is all setStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if ((sp != null) && (sp.contains(SHARED_PREFERENCES_KEY_STATUS))) {
			status = PlaylistStatus.valueOf(sp.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return (status);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as busy here and in isBusySaving; an EXPAND job can itself end in a save.
	 */
	static boolean isBusyLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isBusySaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio239955_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check, so a load from this intent accepts a file
		// of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return (intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		// broadcast error
		Intent bintent = new Intent();
		bintent.setAction(BROADCAST_ERROR);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status name, so callers set the failure status before calling this.
		bintent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bintent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bintent);
	}

}
