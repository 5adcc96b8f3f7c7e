/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving it. Each job
 * records its progress as a PlaylistStatus, both in a field and in private SharedPreferences, so
 * other components can poll it through the static getStatus helpers. Each job ends with a local
 * broadcast of the outcome. A static current playlist links the jobs: load and expand replace it,
 * while expand and save read it, so a load or expand must come before a save. Cancel intents
 * arrive on the main thread and mark the running loader or expander cancelled, and the worker
 * checks these flags after each step.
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
 * IntentService queues intents and calls onHandleIntent for each on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread. That split is why the fields shared between
 * them are volatile.
 */
public class Audio41117_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, but extras use EXTRA_PREFIX, which differs, so
     * each key must be built from its own constant.
     */
    static final private String ACTION_PREFIX
                                              = "com.dalvitix.dev18.hebrewaudiobible.Audio41117.PlaylistManager.";
    static final private String ACTION_LOAD   = ACTION_PREFIX +"action.LOAD";
    static final private String ACTION_EXPAND = ACTION_PREFIX +"action.EXPAND";
    static final private String ACTION_SAVE   = ACTION_PREFIX +"action.SAVE";
    static final private String ACTION_CANCEL = ACTION_PREFIX +"action.CANCEL";

    /**
     * Name of the private SharedPreferences file that holds the last status under the DATA_STATUS
     * key; setStatus writes it and getStatus reads it.
     */
    static final private String STATUS_DATA        = "com.dalvitix.dev18.hebrewaudiobible.Audio41117.PlaylistManager";
    static final private String DATA_STATUS        = "STATUS";

    static final private String EXTRA_PREFIX              = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.";
    static final private String EXTRA_FILES_RES_ID        = EXTRA_PREFIX +"extra.FILES_RES_ID";
    static final private String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX +"extra.TITLES_RES_ID";
    static final private String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +"extra.DESCRIPTIONS_RES_ID";
    static final private String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX +"extra.TRACK_TYPES_RES_ID";
    static final private String EXTRA_FILENAME            = EXTRA_PREFIX +"extra.FILENAME";
    static final private String EXTRA_MAX_AGE_MILLISECS   = EXTRA_PREFIX +"extra.MAX_AGE_MILLISECS";
    static final private String EXTRA_SAVE_AFTER_EXPANDING
                                                          = EXTRA_PREFIX +"extra.SAVE_AFTER_EXPANDING";
    static final private String EXTRA_STATUS              = EXTRA_PREFIX +"extra.STATUS";
    static final private String EXTRA_PLAYLIST_ID         = EXTRA_PREFIX +"extra.PLAYLIST_ID";

    static final private String BROADCAST_PLAYLIST_LOADED
                                              = ACTION_PREFIX +"broadcast.PLAYLIST_LOADED";
    static final private String BROADCAST_PLAYLIST_NOT_LOADED
                                              = ACTION_PREFIX +"broadcast.PLAYLIST_NOT_LOADED";
    static final private String BROADCAST_PLAYLIST_EXPANDED
                                              = ACTION_PREFIX +"broadcast.PLAYLIST_EXPANDED";
    static final private String BROADCAST_PLAYLIST_SAVED
                                              = ACTION_PREFIX +"broadcast.PLAYLIST_SAVED";
    static final private String BROADCAST_ERROR
                                              = ACTION_PREFIX +"broadcast.ERROR";

    /**
     * Static, so it outlives each service instance and is shared with every caller in the process.
     * The broadcast methods replace it just before they announce a loaded or expanded playlist.
     */
    static private Playlist currentPlaylist;

    /**
     * Read by the broadcast methods and by onDestroy. It starts as UNKNOWN for each new service
     * instance, while the copy in preferences keeps the last value written.
     */
    private volatile PlaylistStatus status
                                              = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel intent and never cleared, so it also stops any later job
     * that this instance handles.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager
                             broadcastManager;
    /**
     * Replaced by each load and save; expander is replaced by each expand. Both are kept in fields
     * so onStartCommand and onDestroy can reach the running job to cancel it.
     */
    private volatile Playlist.PlaylistLoader
                             loader;
    private volatile Playlist.PlaylistExpander
                             expander;

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    public Audio41117_PlaylistManager() {
        super("Audio41117_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio41117_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        return active;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = true;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise a loader still reading or writing is
        // marked cancelled, so the worker drops its result.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null &&
            (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        // Cleared before super.onDestroy, which ends the worker thread.
        active = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On cancel, stop any loading/expanding and stop the service.
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here and not in onHandleIntent, because the worker would only
            // reach it after the job it is meant to stop. The intent is still passed on below, and
            // onHandleIntent ignores it since no branch there matches ACTION_CANCEL.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without an id stops the service whatever other intents are still
                // queued.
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
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 1000*60*60*24 = 86,400,000 ms, one day. A value of 0
                // or less skips the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                Playlist playlist = null;

                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null &&
                    !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);


                    // Checked after the load, so a playlist read before the cancel arrived is
                    // still dropped, and is not passed to AudioService.onPlaylistLoaded.
                    if (cancelled ||
                        (loader != null &&
                         loader.isCancelled()) ||
                        (expander != null &&
                         expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // AudioService is told first, and broadcastPlaylistLoaded then makes the playlist
                // current before it sends.
                if (playlist != null) {
                    AudioService.onPlaylistLoaded(playlist);
                    broadcastPlaylistLoaded(filename, playlist);
                    return;
                }
                else {
                    // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename, playlist);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the current playlist, so a load or an earlier expand must
                // have set it.
                final Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String sourcePlaylistId = sourcePlaylist.id;
                // Each id must name a string-array resource, as getStringArray below requires. The
                // extras default to 0 when absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a filename that is not empty. A null filename
                // still passes here, and savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // A cancel received earlier by this instance stops the job before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the source id and timestamp. The lines below
                        // copy the other source fields onto it before the tracks are added.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.timestamp);
                        if (expander != null) {
                            String fileArray[] = resources.getStringArray(filesResId);
                            String titleArray[] = resources.getStringArray(titlesResId);
                            String descriptionArray[] = resources.getStringArray(descriptionsResId);
                            String trackTypesArray[] = resources.getStringArray(trackTypesResId);

                            expander.description = sourcePlaylist.description;
                            expander.folder = sourcePlaylist.folder;
                            expander.userDirectoryForTracks = sourcePlaylist.userDirectoryForTracks;
                            expander.version = sourcePlaylist.version;
                            expander.ownerClass = sourcePlaylist.ownerClass;

                            expandedPlaylist = expander.addTracks(fileArray, titleArray, descriptionArray, trackTypesArray).build();
                        }
                    }
                }

                // Checked again because a cancel may arrive while tracks are being added;
                // expandedPlaylist is then dropped.
                if (cancelled ||
                    (expander != null &&
                     expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Called before the broadcast replaces the current playlist, so
                    // getCurrentPlaylist still returns the source playlist here.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    broadcastPlaylistExpanded(expandedPlaylist);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }

                // Saving runs only after a successful expansion, since every failure path above
                // returns first.
                if (save) {
                    savePlaylist(expandedPlaylist, filename);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Save reads the static current playlist. If none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Reads filename with a new loader and builds a Playlist only when the read succeeded and the
     * stored timestamp is fresh. Otherwise it returns null and leaves STALE, NOT_FOUND or
     * ERROR_LOADING as the status, or leaves the status unchanged when the read was cancelled.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long   maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent reading is not counted in the age.
                final long nowMillis = System.currentTimeMillis();

                loader.read(this, filename);

                if (loader.isCancelled() ||
                    loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Example with the one-day default: a timestamp 7,200,000 ms (two hours) old
                // passes. One that is 90,000,000 ms old is STALE, and so is any timestamp later
                // than now, because it gives a negative age.
                long ageMillis = nowMillis - loader.timestamp;
                if (maxAgeMillis > 0 &&
                    (ageMillis < 0 ||
                     ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.createPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                return playlist;
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }
    /**
     * Writes the playlist through a loader built from it, and on success reports SAVED. A null
     * playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(final Playlist playlist,
                              final String   filename) {
        if (playlist != null &&
            filename != null &&
            !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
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
     * Updates the field and the shared preference together. commit writes synchronously, so a
     * getStatus call made right after this one sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(STATUS_DATA, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(DATA_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name is mapped back with
     * valueOf, so it must match a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context_wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context_wrapper.getSharedPreferences(STATUS_DATA, Context.MODE_PRIVATE);
        if (sharedPreferences != null &&
            sharedPreferences.contains(DATA_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(DATA_STATUS,
                                                                        PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    /**
     * These helpers read the status from preferences, not from the field, so any component with a
     * context can use them even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context_wrapper) {
        return getStatus(context_wrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context_wrapper) {
        PlaylistStatus status = getStatus(context_wrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context_wrapper) {
        PlaylistStatus status = getStatus(context_wrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an ACTION_LOAD intent; the caller still has to start the service with it.
     */
    static Intent createLoadIntent(Context context,
                                   final String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                                   null, // no data
                                   context,
                                   Audio41117_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check.
        return intent;
    }

    /**
     * Makes the playlist current before sending, so receivers that call getCurrentPlaylist get the
     * one just loaded. A null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(Audio41117_PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(Audio41117_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    /**
     * Carries the status name so receivers can tell a stale, missing or unreadable file apart.
     */
    private void broadcastPlaylistNotLoaded(final String filename, final Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(Audio41117_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(Audio41117_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio41117_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Used for failures and cancels, with the status naming the cause. The filename and playlist
     * id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio41117_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(Audio41117_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
