/*
 * Loads, expands and saves one playlist in a background service and reports each outcome through
 * local broadcasts. LOAD reads a file with a PlaylistLoader, drops it as stale when its timestamp
 * falls outside the allowed age, and otherwise hands it to AudioService. EXPAND builds a full
 * playlist from the current one plus four string-array resources and may then save it, while SAVE
 * writes the current playlist. EXPAND and SAVE both act on the static current playlist, whatever
 * LOAD, EXPAND or setPlaylist last left there. CANCEL is acted on at once on the main thread: it
 * marks the active loader and expander cancelled and stops the service.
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
 * Runs one intent at a time on the IntentService worker thread, so a LOAD, EXPAND or SAVE waits
 * for the one before it. Status is kept in memory and in shared preferences, where other
 * components read it through getStatus.
 */
public class Audio239182_PlaylistManager extends IntentService {

    /**
     * Every action is ACTION_BASE plus a suffix, and getActionPrefix returns that prefix; extras
     * use EXTRA_BASE, a different prefix.
     */
    private static final String ACTION_BASE = "com.dalvitix.dev18.hebrewaudiobible.Audio239182.PlaylistManager.";
    private static final String EXTRA_BASE = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.";
    private static final String PREFS_NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio239182.PlaylistManager";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

    protected static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
    protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";

    public static final String PREF_STATUS = "STATUS";

    public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    /**
     * Used when a LOAD intent has no EXTRA_MAX_AGE: 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    public static final long DEFAULT_MAX_AGE = 1000L * 60 * 60 * 24; // 24 hours
    /**
     * Zero or less turns off the staleness check in loadPlaylist; createLoadIntent always sends 0.
     */
    public static final String EXTRA_MAX_AGE = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     * Broadcasts copy its name, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Each LOAD or save puts a new loader here and each EXPAND a new expander, so onStartCommand
     * and onDestroy, on the main thread, can cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by CANCEL and cleared nowhere in this class, so any later LOAD or EXPAND in this
     * instance reports cancelled; a new instance starts at false.
     */
    private volatile boolean cancelled;

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    public Audio239182_PlaylistManager() {
        super("Audio239182_PlaylistManager");
    }

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        return active;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = true;
        // Every handler broadcasts through this manager, so it has to exist before onHandleIntent;
        // the service lifecycle runs onCreate first.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read, or a write made outside SAVING status, is marked cancelled; a save in progress
        // is not marked.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        active = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread instead of waiting its turn in the queue,
            // so it can reach a load or expansion already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Without a start id, stopSelf stops the service even with intents still queued;
                // onDestroy then cancels any remaining loader or expander work.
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
                // load the playlist
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                // A null or empty name skips the read and reports ERROR_LOADING; when the name is
                // null, the error broadcast carries no filename.
                if (filePath != null && !"".equals(filePath)) {
                    Playlist playlist = loadPlaylist(filePath, maxAge);
                    // Cancellation is checked after the read, so a cancel that lands mid-read wins
                    // even if a playlist came back; a cancelled expander from an earlier EXPAND
                    // also counts here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // AudioService gets the playlist first, then it becomes current, then
                            // the broadcast goes out.
                            AudioService.onPlaylistLoaded(playlist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING. A cancelled open is
                        // reported by the branch above.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expansion works on one playlist even if
                // setPlaylist changes the field meanwhile.
                Playlist compactPlaylist = currentPlaylist;
                String playlistID = null;
                Playlist playlist = null;
                if (compactPlaylist != null) {
                    playlistID = compactPlaylist.id;
                    // Each of the four extras must name a string-array resource; the default 0 is
                    // not a valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                    // Worked case: EXTRA_SAVE_AFTER_EXPANDING true with a null filename gives
                    // shouldSave true, and savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that came before the build ends the expansion with
                    // CANCELLED_EXPANDING, and no expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compactPlaylist.id);
                        return;
                    } else if (compactPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the build so CANCEL or onDestroy can
                            // reach it while addTracks and build run; it starts from the compact
                            // playlist's id and timestamp.
                            expander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.timestamp);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.description = compactPlaylist.description;
                                playlistExpander.language = compactPlaylist.language;
                                playlistExpander.category = compactPlaylist.category;
                                playlistExpander.artwork = compactPlaylist.artwork;
                                playlistExpander.ownerClass = compactPlaylist.ownerClass;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked again after the build, because a cancel can arrive while it runs; a
                    // cancelled expansion is reported even when a playlist was built.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compactPlaylist.id);
                    } else if (playlist != null) {
                        // Set before AudioService and receivers hear of the playlist, so getStatus
                        // already returns EXPANDED when they run.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist is made current before the broadcast, so
                            // receivers reading getPlaylist see it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread after the broadcast, moving the
                        // status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(playlist, filePath);
                        }
                    } else {
                        // Reached when build returned null or no resources were available; the
                        // error carries the compact playlist's id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filePath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filePath);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the file, judges it from the loader's flags and its age, and records the outcome with
     * setStatus, which the caller's broadcast then reports. It returns a playlist only for a read
     * that neither failed nor was cancelled and that is fresh.
     */
    private Playlist loadPlaylist(String filePath, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so age is measured from when the load began.
                final long now = System.currentTimeMillis();
                loader.read(this, filePath);
                // If the open was cancelled, no status is set here; if it failed, the status is
                // ERROR_LOADING. Null is returned in both cases.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long lastModified = loader.timestamp;
                    final long age = now - lastModified;
                    // Example: maxAge 86,400,000 with a timestamp 90,000,000 ms before now gives
                    // age 90,000,000 > maxAge, so STALE and null. A timestamp in the future gives
                    // a negative age, which is also STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file is turned into a Playlist; a stale one is read but not
                        // built.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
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
     * On success the status is SAVED and PLAYLIST_SAVED is broadcast. A null playlist, a null or
     * empty name, or an IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        boolean saveCompleted = false;
        if (playlist != null && filePath != null && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filePath);
                setStatus(PlaylistStatus.SAVED);
                // Set only once write returns without throwing; the check after the block turns
                // every other outcome into an error.
                saveCompleted = true;
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saveCompleted) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }

    /**
     * Keeps the status in memory for this instance's broadcasts and commits it to preferences for
     * getStatus; commit writes synchronously, so a read right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored name rather than the field, so it gives the last status any instance wrote,
     * even after the service has stopped; with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
            newStatus = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return newStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends max age 0, so loadPlaylist skips the staleness check and loads any readable file
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio239182_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Takes the status from the field, so callers set it first; filename and playlist id are added
     * only when non-null, and each caller passes at most one.
     */
    private void broadcastError(String filePath, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
