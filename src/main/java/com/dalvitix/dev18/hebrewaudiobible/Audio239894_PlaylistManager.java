/*
 * Runs playlist load, expand and save jobs on the service's background worker, one intent at a
 * time, while a cancel command takes effect at once from the main thread. A load reads a file
 * through a loader, accepts it only if it is within a maximum age, and publishes it as the shared
 * current playlist. An expand builds a new playlist from the current one plus tracks taken from
 * string-array resources, and can then save it; a save writes the current playlist. Each stage
 * records a status in shared preferences, which static helpers read back from other components,
 * and reports its outcome as a local broadcast. Expand and save act on the current playlist, so a
 * load or setPlaylist has to come first.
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
 * Commands arrive as intents built with the ACTION_ constants; results leave as local broadcasts
 * with the ACTION_PLAYLIST_ and ACTION_ERROR actions.
 */
public class Audio239894_PlaylistManager extends IntentService {

    // ** Action identifiers (sent by commands to the service, and embedded in intents broadcast about the state of the service)
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND   = getActionPrefix() + "action.EXPAND";
    // extra data identifiers
    public static final String EXTRA_FILENAME           = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID        = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS            = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID        = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // default maximum age of a loaded playlist file (one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    // names of preference file and preference file keys
    private static final String SHARED_PREF_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio239894.PlaylistManager";
    /**
     * Single key holding the PlaylistStatus name; every updateStatus call overwrites it, so only
     * the latest stage is kept.
     */
    private static final String PREF_STATUS = "STATUS";
    /**
     * Broadcast actions use their own prefix, separate from the command prefix returned by
     * getActionPrefix, so results and commands have distinct action strings.
     */
    private static final String ACTION_BROADCAST_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio239894.PlaylistManager.broadcast.";
    private static final String ACTION_PLAYLIST_LOADED      = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED  = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED  = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED       = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR                = ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * Set on the main thread in onStartCommand and checked on the worker thread after each stage,
     * hence volatile.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static, so the loaded or expanded playlist outlives this service instance and other classes
     * can reach it through getPlaylist; it is null until a load succeeds or setPlaylist is called.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status; updateStatus also persists it so getStatus can read it
     * without a service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader or writer of the current job, kept so onStartCommand and onDestroy can mark it
     * cancelled; loadPlaylist and savePlaylist each replace it.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Expander of the latest expand job, kept for the same cancelling reason.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audio239894_PlaylistManager() {
        super("Audio239894_PlaylistManager");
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
        // Local broadcasts reach only receivers in this app's process; every result and error
        // below goes through this instance.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader's state is left alone, so a write under way is not
        // marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isReading() || storage.isWriting())) {
                storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // A pending or running expansion is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here as well as in onHandleIntent because the worker processes intents one
            // at a time; a cancel queued behind a long load would otherwise only run after that
            // load finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent is still passed on and queued, so a cancel also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent,flags,startId);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so an empty filename goes from
                // LOADING to ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                Playlist playlist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the one-day default applies; createLoadIntent sends 0,
                // which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the read, so a cancel that arrived during it replaces whatever
                // status loadPlaylist set with CANCELLED_LOADING.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            // The audio service is told before currentPlaylist is replaced and the
                            // broadcast is sent; the status stays FRESH as set by loadPlaylist.
                            AudioService.onPlaylistLoaded(playlist);
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn the reason from the status name, as last set by
                        // loadPlaylist.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist expanded;
                Playlist playlist = currentPlaylist; // store the playlist we're expanding in a variable on the stack so we don't have to keep checking for null
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so error broadcasts after the expansion still name the source playlist's
                // id.
                String originalPlaylistId = playlist.id;
                expanded = null;
                // Each id selects a string-array resource; the four arrays are passed together to
                // addTracks.
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs the flag and a filename that is not empty; a null
                // filename with the flag set passes this test and then ends in ERROR_SAVING inside
                // savePlaylist.
                final boolean saveToDiskAfterExpanding = !"".equals(saveAsFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // Stored in the field before building, so a cancel command can reach it
                        // while build runs.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);
                        if (this.expander == null) {
                            expanded = null;
                        } else {
                            String[] filenames = res.getStringArray(filesResID);
                            String[] titles = res.getStringArray(titlesResID);
                            String[] descriptions = res.getStringArray(descriptionsResID);
                            String[] trackTypes = res.getStringArray(trackTypesResID);
                            // The expander is built from id and timestamp only, so the source's
                            // track settings are copied over.
                            expander.filesPerForwardButtonPress = playlist.filesPerForwardButtonPress;
                            expander.systemDirectoriesForTracks = playlist.systemDirectoriesForTracks;
                            expander.userDirectoryForTracks = playlist.userDirectoryForTracks;
                            expander.externalStorageDirectoryName = playlist.externalStorageDirectoryName;
                            expander.ownerClass = playlist.ownerClass;
                            expanded = expander
                                    .addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before the result so a cancel during build() reports
                // CANCELLED_EXPANDING rather than EXPANDED or ERROR_EXPANDING.
                if (cancelled || (this.expander != null && this.expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                if (expanded != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source as the current one, so later
                        // expand or save intents act on it.
                        currentPlaylist = expanded;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        broadcaster.sendBroadcast(playlistExpandedIntent);
                    }
                    // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a save the
                    // stored status no longer reads EXPANDED.
                    if (saveToDiskAfterExpanding) {
                        savePlaylist(expanded, saveAsFilename);
                    }
                } else {
                    // Reached when resources were unavailable or build returned null.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here, if we are in the process of cancelling we wouldn't have received
                // this intent (really we already received it in onStartCommand, but the status is checked
                // after each stage of loading to see if it has been cancelled due to an onStartCommand
                // intent that had an ACTION_CANCEL
            }
        }

    }

    /**
     * Returns the playlist only when the file loads and is fresh. Otherwise returns null with
     * status STALE, NOT_FOUND or ERROR_LOADING (also when the loader reports failure), or unchanged
     * if the loader reports cancellation. The loader stays in storage so onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        // A new loader on each call, so a cancel reaches the newest read.
        storage = new Playlist.PlaylistLoader();
        if (storage == null) {
            return playlist;
        }
        try {
            // The clock is read before the file, so the age is measured from when loading began.
            long now = System.currentTimeMillis();
            storage.read(this, filename);
            if (storage.isCancelled() || storage.hasFailed()) {
                // A cancelled read leaves the status unchanged here; onHandleIntent then sees
                // storage.isCancelled and reports CANCELLED_LOADING.
                if (storage.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            long modifiedDate = storage.timestamp;
            long fileAge = now - modifiedDate;
            // A limit of zero or less accepts any age. Otherwise the age must lie between 0 and
            // maxAgeMillis inclusive: with the one-day default, a file written two hours earlier
            // (age 7,200,000) is FRESH, one written 25 hours earlier (90,000,000) is STALE, and a
            // timestamp in the future gives a negative age and is also STALE.
            if ( maxAgeMillis <= 0 || !(fileAge < 0 || fileAge > maxAgeMillis)) {
                playlist = storage.createPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
            } else {
                updateStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Checked before SAVING is set, so bad input goes straight to ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Wrapping the playlist in a loader and storing it in the field lets a cancel command
        // reach the write too.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) {
            return;
        }
        try {
            storage.write(this, filename);
            // SAVED is recorded before the broadcast, so a receiver that calls getStatus sees it.
            updateStatus(PlaylistStatus.SAVED);
            final Intent savedIntent = new Intent();
            savedIntent.setAction(ACTION_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(savedIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only reached when write throws, since the success path returns early.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        if (sharedPreferencesEditor == null) {
            return;
        }
        sharedPreferencesEditor.putString(PREF_STATUS, status.name());
        // commit writes synchronously, unlike apply, so the status is stored before the caller
        // broadcasts.
        sharedPreferencesEditor.commit();
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
        // A missing key yields UNKNOWN.
        if (sharedPreferences == null || !sharedPreferences.contains(PREF_STATUS)) {
            return status;
        }
        // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
        // constant name; updateStatus only ever writes such names.
        status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }


    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status, so they reflect the last stage recorded by any
     * instance, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component targets this service; the action selects the load branch in
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio239894_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the freshness check in loadPlaylist, so a load started this way accepts a
        // file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    private void broadcastError(String playlistFilename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All errors share one action, so the status extra tells receivers which failure or cancel
        // occurred.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Filename and id are optional: load and save errors send the filename, expand errors send
        // the source id when a current playlist existed.
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Static and returning a literal, so the static ACTION_ fields above can call it during class
     * initialization.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Audio239894.PlaylistManager.";
    }

}
