/*
 * Runs playlist jobs off the main thread: it loads a saved playlist from a file, expands the
 * current playlist with tracks from string-array resources, and saves it. onStartCommand runs on
 * the main thread and acts on CANCEL at once by setting flags and cancelling the active loader or
 * expander. It then passes every intent on to the queue that onHandleIntent works through on the
 * worker thread. Each step records its status in a volatile field and in SharedPreferences, where
 * getStatus and its helpers read it, and results go out as local broadcasts. The static
 * currentPlaylist is set by loading and expanding and read by expanding and saving, so EXPAND and
 * SAVE need a playlist already set.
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

/**
 * The Class Audio239934_PlaylistManager.
 */
public class Audio239934_PlaylistManager extends IntentService {
    
    /**
     * Static, so it outlives each service instance; AudioService and other package code reach it
     * through setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
     * main thread read and cancel them; playlistFile is replaced by each load and each save.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value written by setStatus; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a CANCEL arrives, every later intent this instance handles
     * takes its cancelled branch.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    public Audio239934_PlaylistManager() {
        super("Audio239934_PlaylistManager");
    }
    
    /**
     * Action prefix.
     * 
     * @return the the action prefix for all intents in this class
     */
    public static String getActionPrefix() {
        // Appending "action.LOAD" to this prefix gives ACTION_LOAD, and likewise for the other
        // actions and broadcasts; the EXTRA_ names do not start with it.
        return PACKAGE_NAME + ".Audio239934.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every broadcast below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        active = true;
    }

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        return active;
    }

    @Override
    public void onDestroy() {
        // While a save is under way the loader is left alone, so a write runs on; in any other
        // status an unfinished read or write is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            // Only an expander that has not finished is cancelled, so a finished one is left
            // untouched.
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        active = false;
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because the worker thread is busy with
            // the job being cancelled; a CANCEL queued behind it would only run after that job
            // ends.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which cancels the loader and expander again if they
                // are still active.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, so onHandleIntent later receives it and does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is one day; createLoadIntent passes 0, which accepts a
                // file of any age.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked before the null test, so a cancelled load reports
                    // CANCELLED_LOADING even if the read had already produced a playlist.
                    if (cancelled || 
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // Status here is NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist,
                        // so receivers can tell these cases apart from EXTRA_STATUS.
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sendIntent.putExtra(EXTRA_STATUS, status.name());
                        sendIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(sendIntent);
                    }
                    else {
                        if (playlist != null) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set and AudioService told before the
                            // broadcast goes out, so a receiver reading getCurrentPlaylist sees
                            // the new one; status stays FRESH.
                            setCurrentPlaylist(playlist);
                            AudioService.onPlaylistLoaded(playlist);
                            sendIntent.putExtra(EXTRA_FILENAME, filename);
                            sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(sendIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist was last loaded or set; with none there is
                // nothing to expand and ERROR_EXPANDING is broadcast without an id.
                final Playlist playlistShell = getCurrentPlaylist();
                if (playlistShell == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String playlistId = playlistShell.id;
                    // A resource id absent from the intent comes through as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since only the empty string is excluded;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // Checked before any resources are read, so a cancel that arrived while
                    // earlier jobs ran skips the whole expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else {
                        final Resources res = getResources();
                        if (res != null) {
                        	// The expander takes only the id and timestamp. The other shell metadata is
                        	// copied below.
                        	playlistExpander = new Playlist.PlaylistExpander(playlistShell.id, playlistShell.timestamp);
                        	if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);                            
                                playlistExpander.description = playlistShell.description;
                                playlistExpander.author = playlistShell.author;
                                playlistExpander.title = playlistShell.title;
                                playlistExpander.artwork = playlistShell.artwork;
                                playlistExpander.ownerClass = playlistShell.ownerClass;
                                // The four arrays are handed over together as parallel lists of
                                // tracks, and build produces the new playlist.
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        	}
                        }
                    }
                    // Checked again after the build because a cancel from the main thread can land
                    // while tracks are being added.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, which also becomes
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shell as currentPlaylist, so a
                            // later SAVE writes the expanded version.
                            setCurrentPlaylist(playlist);
                            sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(sendIntent);
                        }
                        // Saving here runs on the same worker thread, so status moves from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set before the playlist and filename are checked; savePlaylist sets SAVING again
                // only when both are present and otherwise moves straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Load playlist.
     * 
     * @param filename String
     * @param maxAgeMilliseconds long
     * @return the playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Null is returned for every outcome except a fresh, uncancelled, successful read.
        Playlist playlist = null;
        try {
            //Read previously saved Playlist data from file
            playlistFile = new Playlist.PlaylistLoader();
            if (playlistFile != null) {
                // Captured before the read, so time spent reading does not count towards the
                // file's age.
                final long startTimeMilliseconds = System.currentTimeMillis();
                playlistFile.read(this, filename);
                // A cancelled read leaves status at LOADING, a failed read sets ERROR_LOADING, and
                // both return null.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // The age is measured against the timestamp held in the file. Example: a file
                    // stamped two hours before the start has an age of 7,200,000 ms.
                    final long ageMilliseconds = startTimeMilliseconds - playlistFile.timestamp;
                    // A maxAge of 0 or less accepts any age. A negative age, meaning
                    // the timestamp is later than now, counts as stale. Example: an age of
                    // exactly 86,400,000 ms passes the default one-day limit, and one millisecond
                    // more is STALE.
                    if (maxAgeMilliseconds <= 0 || 
                        (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
                        // The playlist is built only after the age test passes, so a stale file is
                        // read but never turned into a playlist.
                        playlist = playlistFile.createPlaylist(this);
                        // only if fresh
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than as an error, which lets callers
            // treat it as a first run.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * Save playlist.
     * 
     * @param playlist Playlist playlist to save
     * @param filename String filename for saved playlist data
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Any rejected input, null or empty, falls through to the ERROR_SAVING broadcast at the
        // end, as does an IOException from the write.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            try {
                // A loader built from the playlist serves as the writer, and onDestroy and CANCEL
                // can mark it cancelled like a reader.
                playlistFile = new Playlist.PlaylistLoader(playlist);
                if (playlistFile == null) {
                    return;
                }
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent sendIntent = new Intent();
                sendIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sendIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(sendIntent);
                // Returning here is what keeps a successful save from also reaching the error
                // broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is kept in SharedPreferences as well as in the field so that code outside
        // this service, such as an activity calling isLoadingOrExpanding, can read it.
        final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(Audio239934_PlaylistManager.PREFS_STATUS, status.name());
                // commit writes synchronously, so the new status is stored before the worker
                // thread moves on to the next step or broadcast.
                editor.commit();
            }
        }
    }
    
    /**
     * The current status name is always attached. The filename and playlist id are attached only
     * when non-null, so receivers must expect either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(BROADCAST_ERROR);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            sendIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(sendIntent);
    }
    
    /**
     * Reads the status that setStatus stored, falling back to UNKNOWN when nothing has been saved
     * yet. The stored value remains after the service stops, so the last status can still be read.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(Audio239934_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(Audio239934_PlaylistManager.PREFS_STATUS)) {
                final String statusName = sharedPreferences.getString(Audio239934_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                // The stored string is always a name written by setStatus, and valueOf maps it
                // back to the same constant.
                return PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // LOADING and EXPANDING are the only statuses counted here, so STALE, FRESH and the error
        // statuses all read as not busy.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * Create an intent to start the Audio239934_PlaylistManager service to load
	 * the playlist
	 * 
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component makes the intent reach this service, with the action choosing the
		// LOAD branch of onHandleIntent.
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context, Audio239934_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the freshness test in loadPlaylist, so any saved file that
		// reads without failing is loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

    private static final String PACKAGE_NAME = "com.dalvitix.dev18.hebrewaudiobible";
    /**
     * The action and broadcast names all start with getActionPrefix, while the EXTRA_ names use a
     * shorter prefix without the Audio239934 part.
     */
    public static final String ACTION_LOAD = PACKAGE_NAME + ".Audio239934.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = PACKAGE_NAME + ".Audio239934.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = PACKAGE_NAME + ".Audio239934.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = PACKAGE_NAME + ".Audio239934.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".Audio239934.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Audio239934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".Audio239934.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Audio239934.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PACKAGE_NAME + ".Audio239934.PlaylistManager.broadcast.ERROR";
    /**
     * The name of the preferences file that both setStatus and getStatus open, so the two must
     * stay in step.
     */
    static final String SHARED_PREFS_NAME = PACKAGE_NAME + ".Audio239934.PlaylistManager";
    /**
     * The key under which the PlaylistStatus name is stored.
     */
    static final String PREFS_STATUS = "STATUS";
}
