/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught on the main thread in onStartCommand. A load reads a saved file
 * through a PlaylistLoader and checks its age. If the playlist can be used, it goes to
 * AudioService and becomes the static current playlist. An expand builds a new playlist from the
 * current one plus four string-array resources, and a save writes the current or just-expanded
 * playlist back through a PlaylistLoader. Each status change is kept in a volatile field and in
 * private SharedPreferences, so other components can poll it through readStatus, and outcomes go
 * out as local broadcasts carrying the filename, playlist id or status name.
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

///////////////////////////////////////////////////////////////////////////////////////////////////
// Audio41095_PlaylistManager
// IntentService that loads playlists from a saved file, expands them from string-array
// resources, and saves them back to a file.
// Its current status is kept in SharedPreferences, and state changes and errors are sent
// as local broadcasts.
///////////////////////////////////////////////////////////////////////////////////////////////////
public class Audio41095_PlaylistManager extends IntentService {
    /**
     * Set in onCreate, before any intent is handled, so the send calls in onHandleIntent and
     * broadcastError can rely on it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * The loader, expander, status and cancelled fields are volatile because onStartCommand and
     * onDestroy touch them on the main thread while onHandleIntent works on the worker thread.
     * This field holds whichever loader was made last, whether for reading or for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by an ACTION_CANCEL intent and never cleared, so after a cancel every later load or
     * expand handled by this instance reports cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; it is set after a successful load or
     * expand, and it is read as the base for ACTION_EXPAND and as the source for ACTION_SAVE.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio41095_PlaylistManager() {
        super("Audio41095_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running load, but leave save operations alone
        if(status != PlaylistStatus.SAVING &&
                loader != null && (loader.isReading() || loader.isWriting())) {
            // A write in progress is left to finish: savePlaylist stores its writer in this same
            // loader field, and the SAVING check keeps that writer from being marked cancelled.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Only a pending or running expander is cancelled; one that has already finished needs
        // nothing.
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // Handling cancel here, on the main thread, lets it reach a load or expand still
            // running on the worker thread; the queued copy that later reaches onHandleIntent does
            // nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if(expander != null) expander.cancel();
                stopSelf();
            }
        }
        // Every intent, cancel included, is passed to the superclass, which queues it for
        // onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Audio41095.PlaylistManager.";
    }

    private static final String ACTION_LOAD             = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND           = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE             = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL           = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio41095.PlaylistManager";

    /**
     * Builds a load request with a max age of 0, which makes loadPlaylist skip the freshness
     * check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio41095_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return  intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
                // createLoadIntent always sends 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename fails before any loader is made; the error broadcast
                // carries ERROR_LOADING, and it carries the filename only when that is non-null.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // loadPlaylist returns null when the loader was cancelled, so that case is
                // reported here as a cancellation, not as not loaded.
                if(cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Status here is whatever loadPlaylist left, which is NOT_FOUND, STALE or
                // ERROR_LOADING; it goes out in EXTRA_STATUS so receivers can tell these cases
                // apart.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    // AudioService receives the playlist before it becomes the current playlist
                    // and before the loaded broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                    // Notify listeners that the playlist has been loaded
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isExpanding and the other helpers report it for
                // the whole step.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistBase = Audio41095_PlaylistManager.getCurrentPlaylist();
                // Expanding needs a base playlist from an earlier load or expand; without one, the
                // step fails with ERROR_EXPANDING and an error broadcast that has no filename or
                // id.
                if(playlistBase == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is copied before expanding, so the cancelled and error broadcasts below
                // can name it even when no playlist is built.
                String playlistId = playlistBase.id;
                // The four resource ids default to 0, which is not a valid resource id, so
                // getStringArray would throw Resources.NotFoundException if a caller leaves one
                // out.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this check. With the flag true, saveAfterExpanding
                // becomes true, and savePlaylist then fails with ERROR_SAVING; an empty filename
                // turns saving off without any error.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;

                // A cancel that arrived before this intent was taken off the queue stops the
                // expand before any resource is read.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistBase.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before addTracks runs, so a cancel
                        // from onStartCommand or onDestroy can reach it midway; it is seeded with
                        // the base playlist's id and timestamp.
                        expander = new Playlist.PlaylistExpander(playlistBase.id, playlistBase.timestamp);
                        if(expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The track folder settings come from the base playlist; only
                            // the tracks come from the resource arrays.
                            expander.filesPerForwardButtonPress = playlistBase.filesPerForwardButtonPress;
                            expander.systemDirectoriesForTracks = playlistBase.systemDirectoriesForTracks;
                            expander.userDirectoryForTracks = playlistBase.userDirectoryForTracks;
                            expander.externalStorageDirectoryName = playlistBase.externalStorageDirectoryName;
                            expander.ownerClass = playlistBase.ownerClass;
                            // The four arrays are passed in matching order; the built result is
                            // checked below, where null means ERROR_EXPANDING.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after building, because a cancel during addTracks still lets build
                // return; a cancelled expand is never handed to AudioService or saved.
                if(cancelled || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs only after the expanded playlist is current and broadcast,
                        // so a failed save leaves the expansion in place but moves status on to
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
            }
            else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current, which is null if nothing has been loaded or
                // expanded; savePlaylist turns that case into ERROR_SAVING.
                savePlaylist(Audio41095_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file was read and is fresh. Otherwise it returns null, with
     * status NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when the loader reports
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before reading, so a slow read does not add to the file's
                // measured age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if(loader.isCancelled()) {}
                else if(loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
                else {
                    long age = now - loader.timestamp;
                    // A max age of 0 or less turns the check off. With 86,400,000 ms, a file
                    // written 90,000,000 ms ago is STALE, and so is a negative age, which comes
                    // from a timestamp later than now.
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails before any writer is made, with
        // ERROR_SAVING and an error broadcast.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set again here because the expand path calls this method without passing
        // through ACTION_SAVE; the status also makes onDestroy leave this write alone.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader that a load used, so onStartCommand and onDestroy see this writer
        // while it runs.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            // SAVED and the saved broadcast follow only a write that returns without an
            // IOException.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The volatile field is written first, so broadcastError, which is often called right after,
     * sends the new status name.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Persist the status so that it can be read back with readStatus()
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                prefsEditor.commit();
            }
        }
    }

    // Reads the status that this Service last set from private SharedPreferences
    // If no status has been set, returns PlaylistStatus.UNKNOWN
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant; setStatus stores name(), so its values match.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component can call
     * them without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status name is always sent, while the filename and playlist id are added only when
     * non-null; receivers tell the kind of failure from EXTRA_STATUS, for example
     * CANCELLED_LOADING versus ERROR_LOADING.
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
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
