/*
 * Runs playlist work for the app on the IntentService worker thread, one queued intent at a time:
 * LOAD reads a saved playlist file, EXPAND adds tracks from resource string arrays to the current
 * playlist, and SAVE writes it back to a file. The static sPlaylist holds the latest loaded or
 * expanded playlist, so EXPAND and SAVE only have something to work on after a successful LOAD or
 * a setPlaylist call. Each outcome goes out as a local broadcast. Each status change is also
 * committed to shared preferences, so getStatus and the is… helpers work even when the service is
 * not running. CANCEL is handled on the main thread in onStartCommand, where it flags and cancels
 * the active loader or expander.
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

public class Audio41107_PlaylistManager extends IntentService {
	// Broadcast action name prefix
	private static final String ACTION_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio41107.PlaylistManager.";

	/**
	 * These three actions are handled in onHandleIntent, while ACTION_CANCEL is acted on in
	 * onStartCommand.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * All of these are sent with LocalBroadcastManager and carry CATEGORY_DEFAULT, so only
	 * receivers in this process see them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extra ids
	private static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
	/**
	 * Resource ids of string arrays for EXPAND; a missing extra reads as 0 and is still passed to
	 * getStringArray.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
	/**
	 * Defaults to one day when absent; createLoadIntent sets 0, which loadPlaylist treats as no
	 * age limit.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance; it is replaced only after a successful load or
	 * expansion, or through setPlaylist.
	 */
	private static Playlist sPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader mPlaylistLoader;
	private volatile Playlist.PlaylistExpander mPlaylistExpander;
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager mLocalBroadcaster;
	/**
	 * Only ever set to true, so once a cancel arrives, later LOAD and EXPAND intents handled by
	 * this same instance report cancellation.
	 */
	private volatile boolean mCancelled;

	public Audio41107_PlaylistManager() {
		super("Audio41107_PlaylistManager");
	}

	/**
	 * Static mutator for the shared playlist
	 */
	static void setPlaylist(Playlist playlist) {
		sPlaylist = playlist;
	}

	/**
	 * Static accessor for the shared playlist
	 */
	static Playlist getPlaylist() {
		return sPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLocalBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing during SAVING is left to finish, but an expander is cancelled
		// in every status.
		if (mStatus != PlaylistStatus.SAVING) {
			if (mPlaylistLoader != null && (mPlaylistLoader.isReading() || mPlaylistLoader.isWriting())) {
				mPlaylistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (mPlaylistExpander != null && (mPlaylistExpander.isRunning() || mPlaylistExpander.isPending())) {
			mPlaylistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel must act here because onHandleIntent would only see it after the queued work
			// ahead of it had finished; the intent is still queued by super and then ignored
			// there.
			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;
				if (mPlaylistLoader != null) {
					mPlaylistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (mPlaylistExpander != null) {
					mPlaylistExpander.cancel();
				}
				stopSelf();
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
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				Playlist loadedPlaylist = null;
				// A null or empty file name skips reading and reports ERROR_LOADING.
				if (fileName != null && !"".equals(fileName)) {
					loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation wins over a successfully read playlist, which is then
					// discarded.
					if (mCancelled ||
							(mPlaylistLoader != null && mPlaylistLoader.isCancelled()) ||
							(mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (loadedPlaylist != null) {
						// AudioService is told first, then sPlaylist is replaced and listeners are
						// notified.
						AudioService.onPlaylistLoaded(loadedPlaylist);
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							mLocalBroadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// The status sent is whatever loadPlaylist left, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						mLocalBroadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// A local copy, so a concurrent setPlaylist cannot swap the playlist while it is
				// being expanded.
				Playlist playlist = sPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty-string test; savePlaylist then reports
					// ERROR_SAVING for it.
					final boolean saveAfterExpanding = (!"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the current playlist's id and timestamp,
							// and the lines below copy the remaining settings across so the
							// expanded playlist keeps them.
							mPlaylistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);
							if (mPlaylistExpander != null) {
								final String[] audioFileNames = res.getStringArray(filesResId);
								final String[] trackTitles = res.getStringArray(titlesResId);
								final String[] trackDescriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								mPlaylistExpander.filesPerForwardButtonPress = playlist.filesPerForwardButtonPress;
								mPlaylistExpander.description = playlist.description;
								mPlaylistExpander.userDirectoryForTracks = playlist.userDirectoryForTracks;
								mPlaylistExpander.externalStorageDirectoryName = playlist.externalStorageDirectoryName;
								mPlaylistExpander.ownerClass = playlist.ownerClass;
								// The four arrays are passed as parallel lists of file names,
								// titles, descriptions and types.
								expandedPlaylist = mPlaylistExpander.addTracks(audioFileNames, trackTitles,
										trackDescriptions, trackTypes).build();
							}
						}
					}
					
					// The cancellation check runs after expansion, so a cancel that arrives
					// mid-expansion discards the result.
					if (mCancelled || (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							mLocalBroadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving changes the status again, to SAVING and then SAVED or
						// ERROR_SAVING, after EXPANDED has been broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is no id to report, so the error broadcast
					// has neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever sPlaylist holds at this point; savePlaylist sets SAVING again
				// itself.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Loads the specified playlist from file. The playlist is only
	 * returned when it is not older than maxAgeMillisecs (no age
	 * limit when maxAgeMillisecs is 0 or less).
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    	mPlaylistLoader = new Playlist.PlaylistLoader();
    	Playlist loadedPlaylist = null;
    	if (mPlaylistLoader != null) {
    		try {
    			// The time is taken before reading, so time spent reading does not count toward
    			// the age. Example: with maxAge 86,400,000 and a file saved 90,000,000 ms earlier,
    			// the result is STALE; a timestamp in the future gives a negative elapsed value
    			// and is also STALE unless maxAge is 0 or less.
    			final long now = System.currentTimeMillis();
    			mPlaylistLoader.read(this, fileName);

    			// A cancelled load leaves the status at LOADING and returns null; a failed one
    			// without an exception sets ERROR_LOADING.
    			if (!mPlaylistLoader.isCancelled()) {
    				if (!mPlaylistLoader.hasFailed()) {
    					final long lastSaved = mPlaylistLoader.timestamp;
    					final long elapsedMillisecs = (now - lastSaved);
    					if (maxAgeMillisecs <= 0 || (elapsedMillisecs >= 0 && elapsedMillisecs <= maxAgeMillisecs)) {
    						loadedPlaylist = mPlaylistLoader.createPlaylist(this);
        		            setStatus(PlaylistStatus.FRESH);
    					}
    					else {
    						setStatus(PlaylistStatus.STALE);
    					}
    				}
    				else {
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    			}
    		} catch (FileNotFoundException e) {
    			// This catch must come before the IOException catch because FileNotFoundException
    			// is a subclass of it.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return loadedPlaylist;
    }

	/**
	 * Ends in exactly one of two results: SAVED with BROADCAST_PLAYLIST_SAVED, or ERROR_SAVING
	 * with an error broadcast. The error result covers a null playlist, a null or empty file name,
	 * and an IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
		    setStatus(PlaylistStatus.SAVING);
			// Replacing mPlaylistLoader makes a later cancel act on this writer, but onDestroy
			// leaves it alone while the status is SAVING.
			mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
			if (mPlaylistLoader == null) {
				return;
			}
			try {
				mPlaylistLoader.write(this, fileName);
		        setStatus(PlaylistStatus.SAVED);
	            saved = true;
			    Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	            mLocalBroadcaster.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        if (!saved) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(fileName, null);
        }
	}

	/**
	 * Uses commit rather than apply, so the status is on disk before the next step; static readers
	 * in other components then see it at once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		mStatus = newStatus;
		final SharedPreferences prefs =
				getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
						MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
	    return status;
	}

	/*
	 * Non-service clients can use these static methods to interrogate
	 * service status, even when service isn't running. Data is
	 * stored in the service's shared preferences.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Lets clients avoid starting a second load or expansion while one is recorded as in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent expandIntent = new Intent(ACTION_LOAD, null, context, Audio41107_PlaylistManager.class);
		expandIntent.putExtra(EXTRA_FILENAME, fileName);
		// 0 removes the age limit, so loading through this intent accepts a saved file of any age.
		expandIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return expandIntent;
	}

    /**
     * Includes the current mStatus so receivers can tell which stage failed; the file name and
     * playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
	    if (fileName != null) {
	    	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	    }
	    if (playlistId != null) {
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    mLocalBroadcaster.sendBroadcast(broadcastIntent);
    }

}
