/*
 * Runs playlist jobs one at a time on a background worker thread. A LOAD intent reads a saved
 * playlist file and checks its age. An EXPAND intent builds a larger playlist from four
 * string-array resources on top of the current playlist. A SAVE intent writes the current playlist
 * to a file. Results go out as local broadcasts that carry the filename, the playlist id or the
 * status. The single current playlist lives in a static field that a successful load or expand, or
 * setPlaylist, replaces. Every status change is also stored in shared preferences, so getStatus
 * can read it from any context.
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

public class Audio239200_PlaylistManager extends IntentService {
    /**
     * Actions / Intent Filters
     */
    private static final String ACTION_PREFIX =
            "com.dalvitix.dev18.hebrewaudiobible.Audio239200.PlaylistManager.";
    /**
     * The four actions a caller may set on an intent to this service. CANCEL takes effect as soon
     * as it arrives, while the other three wait in the queue and are handled in order.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Result actions go through LocalBroadcastManager, so only receivers registered inside this
     * app's process get them.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys shared by the command intents and the result broadcasts. EXTRA_STATUS holds the
     * name of a PlaylistStatus constant.
     */
    public static final String EXTRA_STATUS =
            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME =
            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID =
            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a long. A value of zero or less turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so the playlist outlives each service instance and getPlaylist can return it after
     * the service stops.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Last value passed to setStatus. broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread and read on the worker thread, hence volatile. Nothing resets it, so
     * once set, every later LOAD or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * The current job's loader and expander are kept here so that onStartCommand and onDestroy,
     * which run on the main thread, can flag them as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    /**
     * IntentService uses the name given here for its worker thread.
     */
    public Audio239200_PlaylistManager() {
        super("Audio239200_PlaylistManager");
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE acts on, without running a
     * LOAD first.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        active = true;

        // Get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still reading or writing is marked cancelled, except when the status is
        // SAVING; in that case the write is left unflagged.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // The flag drops before the superclass shuts down, so isActive reports false from this
        // point on.
        active = false;
        super.onDestroy();
    }

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        return active;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Handle the CANCEL action
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, CANCEL included, still reaches the superclass, which queues it for
        // onHandleIntent; there CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            /**
             * Handle an "intent to load the extended playlist info"
             */
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any reading starts, so isLoadingOrExpanding already
                // reports the job.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty filename skips the read and reports ERROR_LOADING through
                // BROADCAST_ERROR.
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // If the load process was not cancelled AND (a loader was not created
                    // OR the loader was not cancelled) AND the expander was not cancelled
                    if (!cancelRequested && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // If a playlist was loaded, send a broadcast to indicate that it was loaded
                            if (playlist != null) {
                                // AudioService hears of the playlist first, and currentPlaylist is
                                // replaced before the broadcast is sent, so a receiver that calls
                                // getPlaylist sees the new list.
                                AudioService.onPlaylistLoaded(playlist);
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(
                                        EXTRA_FILENAME,
                                        filename
                                );
                                broadcastIntent.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // Indicate that no playlist was loaded
                            Intent broadcastIntent = new Intent();
                            // The status tells why nothing loaded: NOT_FOUND, STALE or
                            // ERROR_LOADING. It stays LOADING when the loader was cancelled.
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // A cancelled load reports CANCELLED_LOADING through BROADCAST_ERROR and
                        // discards any playlist that was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            /*** Handle an "intent to expand the basic playlist info" */
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so both isExpanding and isSavingOrExpanding report
                // the job while it runs.
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist from an earlier successful LOAD or from
                // setPlaylist. Without one it fails with ERROR_EXPANDING and no ids.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist newPlaylist = null;

                    // The four resource ids name string arrays that are read and passed to
                    // addTracks in the order files, titles, descriptions, track types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a filename that is not the empty
                    // string. A null filename passes this test, but savePlaylist then ends with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename));

                    // A cancel seen before any work starts ends the job at once, reporting
                    // CANCELLED_EXPANDING with the old playlist id.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        // Get the app resources
                        Resources remoteResources = getResources();

                        if (remoteResources != null) {
                            // Expand the playlist
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.timestamp);
                            if (expander != null) {
                                String[] files = remoteResources.getStringArray(filesResId);
                                String[] titles = remoteResources.getStringArray(titlesResId);
                                String[] descriptions =
                                        remoteResources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        remoteResources.getStringArray(trackTypesResId);
                                // Copy the default track metadata
                                expander.filesPerForwardButtonPress = playlist.filesPerForwardButtonPress;
                                expander.systemDirectoriesForTracks = playlist.systemDirectoriesForTracks;
                                expander.userDirectoryForTracks = playlist.userDirectoryForTracks;
                                expander.externalStorageDirectoryName = playlist.externalStorageDirectoryName;
                                expander.ownerClass = playlist.ownerClass;
                                Playlist expandedPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                                // When build returns null, newPlaylist stays null and the job ends
                                // with ERROR_EXPANDING.
                                if (expandedPlaylist != null) {
                                    newPlaylist = expandedPlaylist;
                                }
                            }
                        }
                    }

                    // If expanding was cancelled, send a broadcast for the cancellation
                    if (cancelRequested || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    // If the playlist was successfully expanded, send a broadcast
                    else if (newPlaylist != null) {

                        // The status becomes EXPANDED before AudioService is told and before
                        // currentPlaylist is replaced.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service of the expansion
                        AudioService.onPlaylistExpanded(newPlaylist);

                        // Create the new intent and set its action
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;

                            // Add the playlist id to the intent
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    newPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // If saveAfterExpanding flag is true, save the playlist
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    }
                    // Otherwise, send a broadcast to indicate that the playlist was not successfully expanded
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            /*** Handle an "intent to save the playlist" */
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds at this moment. savePlaylist reports
                // ERROR_SAVING when that is null or when the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the read ends without cancel or failure and the saved timestamp
     * is within the age limit. Otherwise it returns null and sets a status that gives the reason,
     * unless the read was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // A fresh loader replaces the field on each call, so a CANCEL arriving during the read
        // reaches this one.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Load the playlist info
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillis 86400000, a file saved 90000000 ms before now has
                    // age 90000000, which is over the limit, so the status is STALE and no
                    // playlist is returned. A timestamp later than now gives a negative age, which
                    // is also STALE.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!loader.isCancelled()) {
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
     * Writes through a loader built from the playlist. Success sends BROADCAST_PLAYLIST_SAVED with
     * the filename and returns. Every other path, including a failed write, falls through to
     * ERROR_SAVING and BROADCAST_ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Kept in the loader field, so onDestroy can see a write in progress. While the
                // status is SAVING, onDestroy leaves that write alone.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and stores a copy in private shared preferences under the key STATUS.
     * commit writes synchronously on the worker thread, so once this returns, getStatus in another
     * component reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(
                "com.dalvitix.dev18.hebrewaudiobible.Audio239200.PlaylistManager", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored copy rather than the instance field, so it still answers after the service
     * is destroyed. If nothing has been stored yet, it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(
                        "com.dalvitix.dev18.hebrewaudiobible.Audio239200.PlaylistManager", 0);
        if (settings != null && settings.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(
                    settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the stored status, so a load cancelled without a later status change still counts here
     * as LOADING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (
                status == PlaylistStatus.LOADING
                        || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (
                status == PlaylistStatus.SAVING
                        || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, instead of the
     * one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Audio239200_PlaylistManager.ACTION_LOAD,
                null, context, Audio239200_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(Audio239200_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * EXTRA_STATUS carries the current status name, which lets receivers tell a cancel from a
     * failure. The filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio239200_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
