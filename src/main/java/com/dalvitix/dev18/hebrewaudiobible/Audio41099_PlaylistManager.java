/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and rejects it if it is older than the allowed age. On success it hands
 * the playlist to AudioService and stores it as the static current playlist. An expand rebuilds
 * that current playlist from four string-array resources and can then save it. Cancel requests
 * arrive through onStartCommand on the main thread and set volatile flags that the worker checks
 * after each long step. Every status change is also committed to SharedPreferences, so other
 * components can poll it through the static status helpers.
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

public class Audio41099_PlaylistManager extends IntentService {
    /**
     * Names the private preferences file that holds the last status under the key STATUS;
     * setStatus writes it and getStatus reads it, so both must use this same name.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio41099.PlaylistManager";
    private static final String ACTION_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio41099.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.";
    /**
     * Broadcast actions nest under the action prefix, so a loaded broadcast is ACTION_PREFIX +
     * "broadcast.PLAYLIST_LOADED".
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    // Playlist actions
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Service actions
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Parameters
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Read only by ACTION_EXPAND, where an empty EXTRA_FILENAME turns it off.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Maximum playlist age in milliseconds. onHandleIntent defaults it to 24 * 60 * 60 * 1000 =
     * 86,400,000 (one day), and in loadPlaylist zero or any negative value turns the age check
     * off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Broadcast constants
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // LocalBroadcastManager
    private LocalBroadcastManager broadcaster;

    // Member fields
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * or expander that the worker thread is using; each load and each save replaces the loader
     * with a new instance.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by ACTION_CANCEL and never cleared in this class, so any LOAD or EXPAND this instance
     * handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status set on this instance; the broadcasts read it, while other
     * components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Package-private so other classes can supply the playlist that a later ACTION_EXPAND or
     * ACTION_SAVE will use.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio41099_PlaylistManager() {
        super("Audio41099_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a handle to the LocalBroadcastManager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the service stops, possibly while onHandleIntent is still
     * working. The loader is marked CANCELLED only while it is reading or writing and the status
     * is not SAVING; the expander is cancelled whenever it is pending or running.
     */
    @Override
    public void onDestroy() {
        // Cancel any loading/expanding
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null) {
            // (if we're saving we don't want to interfere)
            boolean interrupt = (playlistLoader.isReading()
                    || playlistLoader.isWriting());
            if (interrupt) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so ACTION_CANCEL takes effect while the
     * worker is still busy with an earlier request instead of waiting its turn. The intent is
     * still passed to super and so also reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() without a start id stops the whole service, which leads to onDestroy.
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
                // LOADING is committed first so isLoadingOrExpanding reports true to other
                // components for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If MAX_AGE_MILLISECS is specified as 0 ms, it will load the
                // playlist regardless
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A null or empty filename skips the loader and ends as ERROR_LOADING; when the
                // name is null the error broadcast carries no filename extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loadPlaylist returns and wins over its result:
                    // even a loaded playlist is discarded, the status becomes CANCELLED_LOADING
                    // and only an error broadcast goes out. The expander field still holds the one
                    // from any earlier EXPAND on this instance, so its cancel state counts here
                    // too.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader
                            .isCancelled())
                            || (playlistExpander != null && playlistExpander
                            .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // On success the status is already FRESH from loadPlaylist, and AudioService
                    // is told before any receiver hears of the load.
                    if (p != null) {
                        // Update the AudioService
                        AudioService.onPlaylistLoaded(p);

                        // Broadcast that the playlist was loaded successfully
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            setCurrentPlaylist(p);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    p.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING if the loader was cancelled without
                        // throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the enum constant's name, for example "STALE", which receivers
                        // can turn back into a status with PlaylistStatus.valueOf.
                        broadcastIntent
                                .putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands the playlist currently held, not one named in the intent; with none held
                // it ends as ERROR_EXPANDING, with an error broadcast that carries neither
                // filename nor id.
                final Playlist p = currentPlaylist;
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = p.id;
                // Missing resource ids default to 0, which getStringArray rejects with
                // Resources.NotFoundException; that exception is not caught in this method.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                final int descResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);
                Playlist expandedPlaylist = null;
                // A cancel that arrived before expansion started is reported with the playlist id
                // and without a filename.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,
                            p.id);
                    return;
                } else if (p != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // A new expander is built for each EXPAND from the current playlist's id
                        // and timestamp. Five settings are copied from that playlist before
                        // addTracks and build run, and the arrays are passed in the order files,
                        // titles, descriptions, track types.
                        playlistExpander = new Playlist.PlaylistExpander(p.id,
                                p.timestamp);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descs = res.getStringArray(descResId);
                            String[] trackTypes = res
                                    .getStringArray(trackTypesResId);
                            playlistExpander.filesPerForwardButtonPress = p.filesPerForwardButtonPress;
                            playlistExpander.systemDirectoriesForTracks = p.systemDirectoriesForTracks;
                            playlistExpander.userDirectoryForTracks = p.userDirectoryForTracks;
                            playlistExpander.externalStorageDirectoryName = p.externalStorageDirectoryName;
                            playlistExpander.ownerClass = p.ownerClass;
                            expandedPlaylist = playlistExpander.addTracks(files, titles,
                                    descs, trackTypes).build();
                        }
                    }
                }

                // Checked again after build because onStartCommand or onDestroy may cancel the
                // expander while it runs; a playlist already built is then dropped and the current
                // playlist stays unchanged.
                if (cancelled || (playlistExpander != null
                        && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,
                            playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Inform the AudioService that we've expanded the playlist
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast that the playlist was expanded successfully
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Swapped before the broadcast so receivers reading the current playlist
                        // get the expanded one.
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs on the same worker thread right after the expanded broadcast. It
                    // moves the status on to SAVING and then to SAVED or ERROR_SAVING, and sends a
                    // second broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                            playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever playlist is currently held; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist p = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed. Each of these except cancel sets its own status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist p = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before the file, so the age is measured from the moment the
                // read began.
                long currentTimeMs = System.currentTimeMillis();

                playlistLoader.read(this, filename);
                if (!playlistLoader.isCancelled()
                        && !playlistLoader.hasFailed()) {
                    long lastModelMillis = playlistLoader.timestamp;

                    final long age = currentTimeMs - lastModelMillis;
                    // Example: with the one-day default of 86,400,000 ms, a file stamped
                    // 90,000,000 ms ago is STALE, and so is one stamped in the future, whose age
                    // is negative; with maxAgeMillis 0 both are accepted.
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis)) {
                        // Don't bother loading the playlist since it's too old
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        p = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Writes p through a PlaylistLoader built from it, moving the status through SAVING to SAVED
     * and sending a saved broadcast. A null playlist, a null or empty filename or an IOException
     * all fall through to ERROR_SAVING and an error broadcast. Replacing playlistLoader also makes
     * the SAVING check in onDestroy apply to this write.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(p);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the playlist was saved successfully
                Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);

                // Returns early so the shared failure path below runs only when the write did not
                // complete.
                return;
            } catch (IOException e) {
                e.printStackTrace();

            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes to disk before returning, so the status is persisted by the time any
     * broadcast that follows is sent.
     */
    private void setStatus(final PlaylistStatus s) {
        status = s;

        // Store the status in SharedPreferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edtr = prefs.edit();
            if (edtr != null) {
                edtr.putString("STATUS", s.name());
                edtr.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it reflects the last status written by any instance of the
     * service, even one already destroyed; with no stored value it returns UNKNOWN. valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers compare only the stored value, so they report the last status written,
     * whichever instance wrote it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0L, so the file is
     * accepted however old it is; the intent is only built here, not started.
     */
    static Intent createLoadIntent(Context context, String serviceFilename) {
        Intent intent = new Intent(
                Audio41099_PlaylistManager.ACTION_LOAD, null, context,
                Audio41099_PlaylistManager.class);
        intent.putExtra(
                Audio41099_PlaylistManager.EXTRA_FILENAME,
                serviceFilename);
        intent.putExtra(
                Audio41099_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sends the error broadcast for cancels and for failures other than a load that returned no
     * playlist. The status extra holds the value just set, and the filename and id extras are
     * added only when non-null, so receivers must test whether they are present.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
