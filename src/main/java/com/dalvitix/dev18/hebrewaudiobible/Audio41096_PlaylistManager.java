/*
 * Runs playlist requests on the IntentService worker thread: loading a playlist file, expanding
 * the current playlist with tracks from string-array resources, saving it, and cancelling. A load
 * or expand places its result in the static currentPlaylist, which a later expand or save then
 * reads, so an expand needs a playlist loaded or set beforehand. Each step records a
 * PlaylistStatus in the field and in private SharedPreferences, which the static query methods
 * read, and reports its outcome by local broadcast. Cancel requests act on the main thread in
 * onStartCommand, flagging the running loader or expander while the worker is busy.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio41096_PlaylistManager extends IntentService {

    /**
     * Actions and related constants handled by this class.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Audio41096.PlaylistManager.";
    }
    /**
     * Computed once at class initialisation; every action and broadcast name below is built from
     * this prefix.
     */
    private static final String action_prefix = getActionPrefix();
    private static final String ACTION_LOAD = action_prefix + "action.LOAD";
    private static final String ACTION_EXPAND = action_prefix + "action.EXPAND";
    private static final String ACTION_SAVE = action_prefix + "action.SAVE";
    private static final String ACTION_CANCEL = action_prefix + "action.CANCEL";
    /**
     * Static, so it is shared with callers through the getter and setter. It is replaced after a
     * successful load or expand and is the input to expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Parameter extras used by this class.
     */
    private static final String EXTRA_FILENAME =
            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries the name of the current PlaylistStatus in not-loaded and error broadcasts.
     */
    private static final String EXTRA_STATUS =
            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED =
            action_prefix + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            action_prefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            action_prefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            action_prefix + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            action_prefix + "broadcast.ERROR";

    /**
     * Preferences file holding the last status under the key "STATUS", so it can be read without a
     * service instance.
     */
    private static final String PREFS_NAME =
            "com.dalvitix.dev18.hebrewaudiobible.Audio41096.PlaylistManager";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because onHandleIntent runs on the worker thread, while onStartCommand and
     * onDestroy run on the main thread and read or write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and checked by the load and expand paths after their work returns.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Builds an intent that loads the given playlist file without an age limit.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // Targets this class by component. A max age of 0 turns off the age check in
        // loadPlaylistFile, which only applies when the value is above 0.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio41096_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    public Audio41096_PlaylistManager() {
        super("Audio41096_PlaylistManager");
    }

    /**
     * Replaces the playlist that is shared after loading or expanding.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio41096_PlaylistManager.currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = true;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        return active;
    }

    @Override
    public void onDestroy() {
        // Marks a reading or writing loader cancelled, but not during SAVING, so a save in
        // progress is left unmarked.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // A pending expander is cancelled too, not only a running one.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        active = false;
        super.onDestroy();
    }

    /**
     * Handles cancellation as soon as the request arrives, instead of waiting
     * for the queued work to reach it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs before the intent is queued, so the flags reach the loader or expander even
            // while onHandleIntent is still working on an earlier request. super.onStartCommand
            // still queues the cancel intent, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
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
            final String NOT_TO_BE_CONFUSED_WITH_RESOURCES = "";
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports the load while it runs.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 86,400,000 ms, which is 24 hours.
                // createLoadIntent passes 0 to mean no limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // With a null filename the error broadcast carries no filename extra, only the
                // ERROR_LOADING status.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                // The result is null unless the file was read and was fresh enough.
                // loadPlaylistFile sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and
                // leaves LOADING if the loader was cancelled.
                final Playlist playlist = loadPlaylistFile(playlistFilename, maxAge);
                // The expander check covers an expander left from an earlier expand on this
                // service instance.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                if (playlist != null) {
                    // AudioService gets the playlist before currentPlaylist is replaced and before
                    // the broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status extra tells receivers why nothing was loaded, for example STALE
                    // or NOT_FOUND as set by loadPlaylistFile.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local so that the later swap of currentPlaylist does not change the
                // source during expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                String sourceId = null;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    sourceId = sourcePlaylist.id;
                }
                // Callers must supply all four array ids. 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for one that does not exist.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs EXTRA_SAVE_AFTER_EXPANDING set to true, since its
                // default is false.
                boolean saveAfterExpanding = (playlistFilename == null ||
                        !playlistFilename.equals(NOT_TO_BE_CONFUSED_WITH_RESOURCES)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // Setting CANCELLED_EXPANDING here makes the check after the expansion skip a
                // second error broadcast.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so a cancel request or onDestroy can reach it while
                        // addTracks and build run.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                sourcePlaylist.timestamp);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the source's track folder settings.
                            expander.filesPerForwardButtonPress = sourcePlaylist.filesPerForwardButtonPress;
                            expander.systemDirectoriesForTracks = sourcePlaylist.systemDirectoriesForTracks;
                            expander.userDirectoryForTracks = sourcePlaylist.userDirectoryForTracks;
                            expander.externalStorageDirectoryName = sourcePlaylist.externalStorageDirectoryName;
                            expander.ownerClass = sourcePlaylist.ownerClass;
                            // The four arrays go to the expander in one call, and build() yields
                            // the expanded playlist.
                            expandedPlaylist = expander
                                    .addTracks(filenames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // The status test stops a duplicate error broadcast when cancellation was already
                // reported before expanding.
                if (cancelled || (expander != null && expander.isCancelled())) {
                    if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, before currentPlaylist is swapped to it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Swapped in so a later SAVE or EXPAND works on the expanded playlist
                        // rather than the source.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // Uses the filename from the expand intent, and savePlaylist sends its own
                        // saved or error broadcast.
                        savePlaylist(expandedPlaylist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourceId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at that moment. A null playlist or missing
                // filename gives ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Reads the file through a new loader, kept in the field so a cancel can flag it, then checks
     * the file's timestamp against maxAge before building the playlist.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // Taken before the read, so the age is measured against the time the request started.
            long now = System.currentTimeMillis();
            loader.read(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: with maxAge 86,400,000 and a file timestamp 90,000,000 ms before now, age
            // exceeds maxAge, status becomes STALE and null is returned. A timestamp later than
            // now gives a negative age, which also counts as stale.
            long age = now - loader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * The parameter shadows the static field, so this writes the playlist passed in. On success it
     * sets SAVED and broadcasts the filename; otherwise it sets ERROR_SAVING and broadcasts an
     * error.
     */
    private void savePlaylist(Playlist currentPlaylist, String saveTo) {
        if (currentPlaylist == null || saveTo == null || "".equals(saveTo)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveTo, null);
            return;
        }
        // Set before the write so that onDestroy does not mark this loader cancelled.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(currentPlaylist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, saveTo);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, saveTo);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveTo, null);
        }
    }

    /**
     * Updates the field and the preferences. commit() writes synchronously, so getStatus sees the
     * new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Reads the persisted value rather than the field, so it works from any component with a
     * context. It returns UNKNOWN if no status has been stored, and valueOf throws if the stored
     * name is no longer a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper cx) {
        return getStatus(cx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cx) {
        PlaylistStatus state = getStatus(cx);
        return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cx) {
        PlaylistStatus state = getStatus(cx);
        return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
    }

    /**
     * Always carries the current status name. The filename and source playlist id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String sourcePlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (sourcePlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
