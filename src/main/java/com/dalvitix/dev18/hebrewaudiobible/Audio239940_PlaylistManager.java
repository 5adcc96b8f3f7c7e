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
 * A service that loads, expands and saves playlists on a worker thread and reports
 * the results through local broadcasts.
 */
public class Audio239940_PlaylistManager extends IntentService {
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
     * below can use it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread. It is never reset,
     * so it stays set for the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy cancel
     * them from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;  // may be loading or saving
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Read by onDestroy on the main thread to avoid cancelling a save that is in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with setCurrentPlaylist callers.
     * It is written from the worker thread.
     */
    private static Playlist currentPlaylist;


    /**
     * Initializes this Service.
     */
    public Audio239940_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio239940_PlaylistManager");
    }

    /**
     * Saves a reference to the currently active Playlist.
     *
     * @param playlist The active Playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @return The active Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running or pending load, but let a save finish.
        if (status != PlaylistStatus.SAVING
            && fileLoader != null
            && (fileLoader.isReading() || fileLoader.isWriting())) {
            fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistBuilder != null
            && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here on the main thread because onHandleIntent runs one intent at
            // a time. Handled there, it would only run after the current load or expand had
            // finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // The cancel intent is still passed to super below and queued, but onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }

        // Queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads, expands or saves a playlist depending on the Intent passed.
     *
     * @param intent An Intent to load, expand or save a Playlist.
     *               Valid actions are ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE, or ACTION_CANCEL
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra, files older than one day count as stale. createLoadIntent passes 0 to
            // turn the age check off.
            final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            // A null filename is left out of the error broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation wins over a null result. A playlistBuilder left over from an earlier
            // cancelled expand also makes this load report CANCELLED_LOADING.
            if (cancelled
                || (fileLoader  != null && fileLoader.isCancelled())
                || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (null == playlist) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left so receivers can tell why, for example
                // STALE or NOT_FOUND.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast so receivers calling getCurrentPlaylist see the
                // loaded playlist.
                currentPlaylist = playlist;
                AudioService.onPlaylistLoaded(playlist);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expands the currently active Playlist from the string array resources
            final Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Ids default to 0, and Resources.getStringArray throws NotFoundException for 0, so
            // callers must pass all four ids.
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean update
                    = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist updated = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                final Resources resources = getResources();

                if (resources != null) {
                    playlistBuilder
                            = new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);

                    if (playlistBuilder != null) {
                        final String[] files = resources.getStringArray(filesId);
                        final String[] titles = resources.getStringArray(titlesId);
                        final String[] descriptions
                                = resources.getStringArray(descriptionsId);
                        final String[] trackTypes
                                = resources.getStringArray(trackTypesId);
                        playlistBuilder.ownerClass = playlist.ownerClass;

                                                // A null result from build() is reported as ERROR_EXPANDING below.
                        updated = playlistBuilder.addTracks(
                                files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // Cancellation is checked before the result, so a cancelled expand is never broadcast
            // as expanded.
            if (cancelled || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            } else if (updated != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Receives the expanded playlist; currentPlaylist is replaced below.
                AudioService.onPlaylistExpanded(updated);

                if (updated != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = updated;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, updated.id);
                    broadcaster.sendBroadcast(broadcastIntent);

                }

                if (update) {
                    // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
                    // SAVED or ERROR_SAVING.
                    savePlaylist(updated, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist.id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds at this moment. A null playlist gives
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Already handled in onStartCommand
        }
    }

    /**
     * Loads a saved playlist file.
     *
     * @param filename The name of the playlist file.
     * @param maxAgeMillis The age in milliseconds after which the file is
     *                     considered stale.  0 or a negative number means no age limit.
     *
     * @return The loaded playlist, or null if it is stale, not found, cancelled or failed
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader for each load, so a cancel always reaches the current one.
        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null) {
            try {
                // Time is taken before loading so the load's own duration is not added to the
                // file's age.
                final long now = System.currentTimeMillis();

                fileLoader.read(this, filename);

                if (!(fileLoader.isCancelled() || fileLoader.hasFailed())) {
                    // Example: a file modified 2 days ago with the 1-day default gives about
                    // 172,800,000 > 86,400,000, so it is STALE.
                    final long fileAge = now - fileLoader.timestamp;

                    // A non-positive limit turns the check off. A negative age means a
                    // modification time in the future, which is also treated as stale.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileLoader.hasFailed()) {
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
     * Saves a playlist to a file so that it can be loaded later.
     *
     * @param playlist The playlist to be saved
     * @param filenameString The name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String filenameString) {
        // A null playlist or a null or empty name falls through to the error report below.
        if (playlist != null && filenameString != null && !"".equals(filenameString)) {
            setStatus(PlaylistStatus.SAVING);
            // onDestroy sees status SAVING and leaves this loader running.
            fileLoader = new Playlist.PlaylistLoader(playlist);

            if (fileLoader == null) {
                return;
            }

            try {
                fileLoader.write(this, filenameString);

                setStatus(PlaylistStatus.SAVED);

                // Notify anyone interested that the Playlist was saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filenameString);
                broadcaster.sendBroadcast(broadcastIntent);

                // Skips the error report that follows.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid arguments or an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filenameString, null);
    }

    /**
     * Updates the status and stores it in the SharedPreferences so it can be queried
     * through a static method.
     *
     * @param newStatus The current Playlist status
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Must match the name used in getStatus.
        SharedPreferences prefs = getSharedPreferences(
                "com.dalvitix.dev18.hebrewaudiobible.Audio239940.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(PREF_KEY_STATUS, newStatus.name());
                // commit() writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * @param context Used to get the application SharedPreferences
     * @return The current status of the PlaylistManager
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.dalvitix.dev18.hebrewaudiobible.Audio239940.PlaylistManager", Context.MODE_PRIVATE);

        // valueOf throws IllegalArgumentException for an unknown name, so renaming a
        // PlaylistStatus constant breaks reading a stored older value.
        if (prefs != null && prefs.contains(Audio239940_PlaylistManager.PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * @param context Used to get the application SharedPreferences
     * @return Whether a Playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    /**
     * @param context Used to get the application SharedPreferences
     * @return Whether a Playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        return (PlaylistStatus.LOADING == playlistStatus
                || PlaylistStatus.EXPANDING == playlistStatus);
    }

    /**
     * @param context Used to get the application SharedPreferences
     * @return Whether a Playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        return (PlaylistStatus.SAVING == playlistStatus
                || PlaylistStatus.EXPANDING == playlistStatus);
    }

    /**
     * Creates an Intent with the parameters needed to load a Playlist without an age limit.
     *
     * @param context The Context where the Intent will be used
     * @param filenameString The name of the playlist file to load
     * @return An Intent that can be used to load a Playlist
     */
    static Intent createLoadIntent(Context context, final String filenameString) {
        final Intent intent = new Intent(Audio239940_PlaylistManager.ACTION_LOAD,
                null, context, Audio239940_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filenameString);
        // 0 turns off the staleness check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @param filenameString The filename of the playlist file, if any
     * @param playlistId The String identifying the current playlist, if any
     */
    private void broadcastError(String filenameString, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets receivers tell which operation failed or was cancelled.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filenameString != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filenameString);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }


    // Intent actions
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // Broadcast message type
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED
            = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED
            =  getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Bundle extra item names
    static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME
            = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID
            = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS
            = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID
            = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_TITLES_RES_ID
            = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS
            = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";

    // Shared preference keys
    static final String PREF_KEY_STATUS = "STATUS";

    // Default maximum age of a saved playlist file in milliseconds: one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * @return The prefix of this service's action and broadcast names
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Audio239940.PlaylistManager.";
    }
}
