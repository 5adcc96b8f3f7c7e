/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome by local broadcast. onHandleIntent picks a branch by action:
 * LOAD reads a file through a PlaylistLoader and checks its age, EXPAND adds tracks from
 * string-array resources to the current playlist through a PlaylistExpander, and SAVE writes the
 * current playlist. Each step records a PlaylistStatus both in a field and in SharedPreferences,
 * so other components can poll it through getStatus and its helpers. The static currentPlaylist
 * carries a playlist from one action to the next, so EXPAND and SAVE need one set earlier by LOAD,
 * EXPAND or setCurrentPlaylist. CANCEL is acted on in onStartCommand, on the main thread, while a
 * job may still be running.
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

public class Audio41093_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file that setStatus writes and getStatus reads; both must use this same
     * name for polling to work.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager";

    private static final String SHARED_PREFS_STATUS_KEY = "STATUS";


    // IntentService can perform, e.g. ACTION_LOAD
    private static final String ACTION_LOAD = "com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.action.SAVE";
    /**
     * Handled in onStartCommand rather than on the worker thread, because the worker is busy with
     * the job being cancelled.
     */
    private static final String ACTION_CANCEL = "com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.action.CANCEL";

    // Intent extras, e.g. EXTRA_FILES_RES_ID
    private static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only read by EXPAND; when set, the expanded playlist is written to the EXTRA_FILENAME file
     * after the expanded broadcast.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() in NOT_LOADED and ERROR broadcasts, so receivers learn why the step
     * failed.
     */
    private static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";

    // Local broadcasts, e.g. BROADCAST_PLAYLIST_LOADED
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and without cancellation; EXTRA_STATUS then tells
     * NOT_FOUND, STALE or ERROR_LOADING apart.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.broadcast.ERROR";

    /**
     * Set in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by the worker for each load or save and read on the main thread by onStartCommand
     * and onDestroy to cancel the running job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL; nothing in this class clears it, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    // Playlist shared between the service and its callers.

    private static Playlist currentPlaylist;

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    public Audio41093_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio41093_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = true;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        // The context argument is unused; the answer is only the static flag set in onCreate and
        // cleared in onDestroy.
        return active;
    }

    @Override
    public void onDestroy() {
        // A write under way while status is SAVING is not marked cancelled, so stopping the
        // service does not mark a save as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        active = false;
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, which is why a cancel can reach the job
     * currently in onHandleIntent. The loader is marked cancelled by setting its state directly,
     * and super still queues the CANCEL intent, whose branch in onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Persisted first so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; createLoadIntent
                // passes 0 instead, which loadPlaylist treats as no age limit.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000l);
                Playlist playlist;
                // A null or empty name fails at once, before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over the result, so a read cancelled part way reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        // Status stays FRESH as set by loadPlaylist; AudioService hears of the
                        // playlist before it becomes current and before the broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current before the broadcast, so receivers that call
                        // getCurrentPlaylist get this playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left; with none,
                // the expand fails with ERROR_EXPANDING.
                Playlist target = getCurrentPlaylist();

                if (target == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expanded = null;

                    // Kept so the error broadcasts after the build can still name the playlist.
                    final String targetId = target.id;

                    // Each ID must name a string-array resource; 0, the default, names none, and
                    // getStringArray then throws Resources.NotFoundException, so callers must pass
                    // all four.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so save can be true; savePlaylist then
                    // reports ERROR_SAVING. An empty filename forces save to false whatever the
                    // flag says.
                    final boolean save = (!"".equals(saveFilename)) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // Checked before building so a cancel that came in first skips the resource
                    // reads.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, target.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while tracks are added; it starts from the target's id and
                            // timestamp.
                            expander = new Playlist.PlaylistExpander(target.id, target.timestamp);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);

                                // Copies the target's settings so the expanded playlist keeps its
                                // forward-button step, track directories and owner class.
                                expander.filesPerForwardButtonPress = target.filesPerForwardButtonPress;
                                expander.systemDirectoriesForTracks = target.systemDirectoriesForTracks;
                                expander.userDirectoryForTracks = target.userDirectoryForTracks;
                                expander.externalStorageDirectoryName = target.externalStorageDirectoryName;
                                expander.ownerClass = target.ownerClass;

                                expanded = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked again after the build, since a cancel can arrive while tracks are
                    // being added.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, targetId);
                    } else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, targetId);
                    } else if (expanded != null) {
                        // If save is set, savePlaylist then moves the status on to SAVING and
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expanded);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expanded);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // The save runs in this same job, after receivers have the expanded
                        // playlist.
                        if (save) {
                            savePlaylist(expanded, saveFilename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, or a null or empty filename, savePlaylist changes this
                // to ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }

        //Intent service will stop itself
    }

    /**
     * Returns the playlist only when the read succeeds, was not cancelled and is young enough;
     * otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Stored in the field so a cancel from the main thread can mark it while the read runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled read sets no status here; status stays LOADING and onHandleIntent
                // reports the cancel.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long ageMillisecs = now - loader.timestamp;
                        // With maxAge 86,400,000 and a file saved 90,000,000 ms before now, the
                        // age exceeds the limit and the result is STALE and null. A timestamp
                        // after now gives a negative age, also STALE, unless maxAge is 0 or less,
                        // which accepts any age.
                        if (maxAge <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAge)) {
                            playlist = loader.createPlaylist(this);

                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set here too because EXPAND calls this method directly; while SAVING, onDestroy
            // leaves the loader alone.
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist for writing and replaces the field, so a cancel now
            // targets this write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
            } else {
                try {
                    loader.write(this, filename);

                    // Reached only if write returns without throwing.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it right after this call.
        this.status = status;
        // Persist status so that other components can query whether playlist processing is complete.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_STATUS_KEY, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step or broadcast.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(
                    prefs.getString(SHARED_PREFS_STATUS_KEY,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * SAVING also covers the save that follows an EXPAND with EXTRA_SAVE_AFTER_EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Creates an intent that loads the playlist stored in filename, without a maximum age.
    static Intent createLoadIntent(final Context context, String filename) {
        // An explicit intent naming this service, so only this class handles it.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio41093_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 makes loadPlaylist accept the file whatever its age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Receivers get the current status name; filename and playlist id are added only when
     * non-null, so they must check for their absence.
     */
    private void broadcastError(String filename, String playlistId) {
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
        broadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * Matches the action and broadcast names but not the extra names, which lack the Audio41093
     * segment.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.";
    }
}
