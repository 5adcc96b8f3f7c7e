/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying a file name, a playlist id or a status
 * name. A load reads a file through a PlaylistLoader, rejects it as stale when it is too old, and
 * publishes the result to AudioService and to the shared static playlist. An expand builds a
 * larger playlist from that static playlist plus string-array resources, and can then save it; a
 * save writes the static playlist to a file. Every status change is also stored in private shared
 * preferences, so static helpers can query progress from any context. Cancel requests skip the
 * queue in onStartCommand and flag the running loader or expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio239887_PlaylistManager extends IntentService {
    /**
     * All actions share one prefix, returned by getActionPrefix; the four request actions are
     * handled in onHandleIntent or onStartCommand.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio239887.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Intent extra keys; each of the four resource-id extras names a string-array resource that is
     * read during an expand.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";

    /**
     * Broadcast actions sent through the local broadcast manager; they are package-private so
     * receivers in this package can register for them.
     */
    static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Name of the private shared-preferences file that holds the last status under the
     * SHARED_PREF_STATUS key.
     */
    static final private String SHARED_PREF_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio239887.PlaylistManager";
    static final private String SHARED_PREF_STATUS = "STATUS";

    // While we're working, keep a reference to this guy so we can cancel.
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent sets it on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The in-memory copy of the last value given to setStatus; sendError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and checked between the steps of a load or expand; nothing in this
     * class clears it, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate; every broadcast from this class goes through it and stays inside the
     * app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance; it is the source for an expand and for a
     * save, and each successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    /**
     * An expand already under way keeps the snapshot it took, so replacing the playlist here does
     * not change that run.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    public Audio239887_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio239887_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = true;
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        // Reads the static flag that onCreate sets and onDestroy clears.
        return active;
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            // Other reads and writes are stopped by setting the loader state to CANCELLED.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Only an expander that is still pending or running is cancelled.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        active = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here because onHandleIntent runs them one at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onHandleIntent checks this flag after each step, so a job whose loader or
                // expander is created after this point still ends as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service, so onDestroy runs and clears the
                // active flag.
                stopSelf();
            }
        }


        // The cancel intent is still handed to IntentService, which queues it for onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is stored before reading, so isLoadingOrExpanding reports true while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 86,400,000 ms (24 hours); createLoadIntent always passes
                // 0, which turns the age check in loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 24hrs default...
                Playlist playlist = null;
                // A null or empty name skips the read and goes straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even when the read itself succeeded.
                    if (!cancelled
                            && !(loader != null && loader.isCancelled())
                            && !(expander != null && expander.isCancelled())) {
                        if (playlist != null) {
                            // AudioService is told before the static playlist is replaced and the
                            // broadcast is sent.
                            AudioService.onPlaylistLoaded(playlist);
                            if (playlist != null) {
                                final Intent easyIntent = new Intent();

                                easyIntent.setAction(ACTION_PLAYLIST_LOADED);
                                easyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only the id travels in the intent, so receivers fetch the
                                // playlist itself with getPlaylist.
                                currentPlaylist = playlist;
                                easyIntent.putExtra(EXTRA_FILENAME, filename);
                                easyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(easyIntent);
                            }
                        } else {
                            final Intent easyIntent = new Intent();

                            easyIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            easyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING from
                            // loadPlaylist.
                            easyIntent.putExtra(EXTRA_STATUS, status.name());
                            easyIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(easyIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The error broadcast carries the CANCELLED_LOADING status and the file
                        // name.
                        sendError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // This takes a snapshot of the static playlist, so a concurrent setPlaylist
                // cannot switch the source mid-expansion.
                final Playlist source = currentPlaylist;
                // The id is kept in its own variable so the error broadcasts after the expand can
                // still name the source.
                final String sourceId = source != null ? source.id : null;
                if (source != null) {
                    // A missing extra reads as 0, which is not a valid resource id, so
                    // getStringArray would throw for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an explicit empty name turns the save off; with no name extra the flag
                    // is honoured, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, source.id);
                        return;
                    } else if (source != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source's id and timestamp and copies
                            // its directory, owner and forward-button settings, so the expanded
                            // playlist keeps them.
                            expander = new Playlist.PlaylistExpander(source.id, source.timestamp);
                            if (expander != null) {
                                final String[] tracks = resources.getStringArray(filesResId);
                                final String[] trackTitles = resources.getStringArray(titlesResId);
                                final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.filesPerForwardButtonPress = source.filesPerForwardButtonPress;
                                expander.systemDirectoriesForTracks = source.systemDirectoriesForTracks;
                                expander.userDirectoryForTracks = source.userDirectoryForTracks;
                                expander.externalStorageDirectoryName = source.externalStorageDirectoryName;
                                expander.ownerClass = source.ownerClass;
                                // The four arrays are passed in the same order as their resource
                                // ids; build returns the expanded playlist, which is null-checked
                                // below.
                                playlist = expander.addTracks(tracks, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked again after building, because a cancel request can
                    // arrive while the tracks are added.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, sourceId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent easyIntent = new Intent();
                                easyIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                easyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the static playlist makes the expanded one the source
                                // of any later save or expand.
                                currentPlaylist = playlist;
                                easyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(easyIntent);
                            }
                            // The save runs only after the expanded playlist has been published,
                            // and it writes that same playlist.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError(null, sourceId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and reports ERROR_SAVING when the playlist is
                // null or the name is null or empty.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the read finishes uncancelled, without failure and fresh; every
     * other path returns null and records why in the status, except a cancelled read, which leaves
     * the status at LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // The loader is kept in the field so onStartCommand and onDestroy can cancel the read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) { // Should always be true.
            try {
                final long loadStartMillisc = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The age is the load start minus the file's stored timestamp. For example, a
                    // 24-hour limit of 86,400,000 ms and a timestamp 25 hours before the start
                    // give 90,000,000, over the limit, so the result is STALE; a timestamp later
                    // than the start gives a negative age, which is also STALE.
                    final long loadTimeMillisecs = loadStartMillisc - loader.timestamp;
                    // A max age of 0 or less skips the check entirely, so every successful read
                    // becomes a playlist.
                    if (maxAgeMillis > 0 && (loadTimeMillisecs < 0 || loadTimeMillisecs > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it and broadcasts PLAYLIST_SAVED;
     * null or empty input, or an IOException, falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // With this writer in the loader field and the status at SAVING, onDestroy leaves the
            // write running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent easyIntent = new Intent();

                easyIntent.setAction(ACTION_PLAYLIST_SAVED);
                easyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                easyIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(easyIntent);
                // Returning here skips the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * The name is persisted with a synchronous commit, so getStatus in another component sees the
     * new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences =
                this.getSharedPreferences(SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(final ContextWrapper c) {
        // These helpers read the persisted status rather than the field, so they work without a
        // reference to the running service.
        return PlaylistStatus.EXPANDING.equals(Audio239887_PlaylistManager.getStatus(c));
    }

    static boolean isLoadingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus status = Audio239887_PlaylistManager.getStatus(c);
        return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

    static boolean isSavingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus status = Audio239887_PlaylistManager.getStatus(c);
        return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

    static PlaylistStatus getStatus(final ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet; valueOf would throw
        // IllegalArgumentException for a stored name that is not a PlaylistStatus constant, and
        // setStatus only writes constant names.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences(SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREF_STATUS)) {
            playlistStatus =
                    PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        // Builds an explicit load intent for this service; the max age of 0 turns the staleness
        // check off, so any readable file loads.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio239887_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private void sendError(final String filename, final String playlistId) {
        final Intent easyIntent = new Intent();
        easyIntent.setAction(ACTION_ERROR);
        easyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename and id extras are added only when they are non-null, so receivers must
        // expect either one to be absent.
        easyIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            easyIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            easyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(easyIntent);
    }
}
