/*
 * Loads, expands and saves a playlist on a background worker thread, and reports each result as a
 * local broadcast. It also records its progress as a status in shared preferences. onHandleIntent
 * dispatches on the intent action. LOAD reads a file through a PlaylistLoader, checks its age,
 * stores the result in the static currentPlaylist and notifies AudioService. EXPAND uses
 * currentPlaylist as a template, builds a new playlist from four string-array resources, and can
 * save the result. SAVE writes currentPlaylist to a file. CANCEL is handled on the main thread in
 * onStartCommand, which reaches the running job through the shared volatile cancelled, loader and
 * expander fields.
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
 * As an IntentService, this runs queued intents one at a time on a single worker thread and stops
 * itself once the queue is empty.
 */
public class Audio239933_PlaylistManager extends IntentService {
    /**
     * Status is kept in this preferences file so other components can read it through getStatus
     * without holding a reference to the service.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio239933.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    private static final String ACTION_CANCEL = "com.dalvitix.dev18.hebrewaudiobible.Audio239933.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.dalvitix.dev18.hebrewaudiobible.Audio239933.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalvitix.dev18.hebrewaudiobible.Audio239933.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalvitix.dev18.hebrewaudiobible.Audio239933.PlaylistManager.action.SAVE";

    /**
     * Results go through LocalBroadcastManager, so only receivers in this process see them. The
     * error broadcast carries the status plus the filename or playlist id where known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev18.hebrewaudiobible.Audio239933.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev18.hebrewaudiobible.Audio239933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev18.hebrewaudiobible.Audio239933.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev18.hebrewaudiobible.Audio239933.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dalvitix.dev18.hebrewaudiobible.Audio239933.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of zero or less turns off the staleness check, because loadPlaylist only compares
     * ages when the limit is above zero.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so the playlist outlives this service instance. It is set by a successful load or
     * expand, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and checked at fixed points in onHandleIntent. Once set, it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, which each load or save replaces, so cancellation reaches only
     * the read or write currently in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    public Audio239933_PlaylistManager() {
        super("Audio239933_PlaylistManager");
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
        // Created here because it needs a Context, and every broadcast in this class goes through
        // it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read or write still in progress is marked cancelled, except while the status is
        // SAVING, so a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL can flag a job that is
        // already running. The intent is still passed to super, so it is also queued and later
        // ignored by onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which repeats the cancellation checks
                // on the loader and expander.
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
                // LOAD PLAYLIST FROM STORAGE

                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day, which is 1000 × 60 × 60 × 24 =
                // 86,400,000 ms. createLoadIntent always supplies 0, which turns the check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after the read finishes, because a cancelled read can return null like a
                // failure. The loader's CANCELLED state may have been set from onStartCommand or
                // onDestroy.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // CANCELLED
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                // ERROR_LOADING.
                if (playlist == null) {
                    // NOT LOADED
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    return;
                }

                if (playlist != null) {
                    // LOADED
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is assigned before the broadcast is sent, so any receiver
                    // that calls getPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    AudioService.onPlaylistLoaded(playlist);
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND PLAYLIST TEMPLATE

                // RETRIEVE TEMPLATE
                setStatus(PlaylistStatus.EXPANDING);

                // The template is whatever was last loaded, expanded or passed to setPlaylist.
                // Without one, expansion fails with ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;

                Playlist expanded = null;

                int filesResId = -1;
                int titlesResId = -1;
                int descriptionsResId = -1;
                int trackTypesResId = -1;

                String filename = null;
                boolean saveAfterExpanding = false;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // A missing extra yields 0, so the caller must supply all four array resource
                    // ids.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    // FETCH RESOURCES
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so that CANCEL or onDestroy can cancel it while
                        // addTracks and build are running.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);
                        if (expander != null) {
                            // All four arrays are read in full before expansion starts. They use
                            // the ids taken from the intent, not ids from the template.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expanded tracks take their artwork from the template.
                            expander.artwork = playlist.artwork;
                            expander.ownerClass = playlist.ownerClass;

                            // EXPAND PLAYLIST TEMPLATE
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build, because a cancelled expansion may still return a result,
                // which must not replace currentPlaylist.
                if (cancelled || (expander != null && expander.isCancelled())) {
                    // CANCELLED
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // The result is null when resources are unavailable or when build returns null.
                if (expanded == null) {
                    // ERROR
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    // EXPANDED
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);

                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the template with the expanded playlist means a later SAVE writes
                    // the expanded version.
                    currentPlaylist = expanded;
                    i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(i);
                }

                // The save uses the same filename. It moves the status from EXPANDED through
                // SAVING to SAVED, or to ERROR_SAVING on failure.
                if (saveAfterExpanding) {
                    // SAVE EXPANDED PLAYLIST
                    savePlaylist(expanded, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE CURRENT PLAYLIST
                setStatus(PlaylistStatus.SAVING);
                // A null or empty filename, or no current playlist, leads savePlaylist to report
                // ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeds and the data is fresh, and records the
     * outcome as a status. If the read is cancelled, the status stays LOADING and null is
     * returned, and the caller then reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With a one-day limit and a timestamp two hours old, the age is 7,200,000 ms,
                    // which is within the limit, so the data is FRESH. A timestamp in the future
                    // gives a negative age and is treated as STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // STALE
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // NOT FOUND
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // ERROR
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a loader and writes it to the file, then broadcasts SAVED on success.
     * A null playlist, a null or empty name, or an IOException falls through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // WRITE PLAYLIST TO STORAGE
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field lets onDestroy see this writer, but onDestroy skips it because
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status has been stored yet. Stored values come only from setStatus,
     * which writes enum names, so valueOf can parse them.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Like the helpers above, this reflects the last setStatus call, not whether the service is
     * running right now.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The max age of 0 accepts a saved playlist of any age. The caller passes this intent to
     * startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio239933_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Reads the status field, so every caller sets the failure status before calling this method.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }


    /**
     * The prefix matches the action and broadcast names, but not the extra keys, which use a
     * shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Audio239933.PlaylistManager.";
    }

}
