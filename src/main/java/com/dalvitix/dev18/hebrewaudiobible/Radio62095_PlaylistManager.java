/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast. The current playlist is held in a static field, so an EXPAND
 * or SAVE works on whatever an earlier LOAD or EXPAND left there, and callers must load first.
 * Every step records its status in a volatile field and in private shared preferences, which
 * getStatus and the isXxx helpers read from any component. A CANCEL intent is acted on in
 * onStartCommand on the main thread: it sets a flag and cancels the active loader or expander, and
 * the worker checks both after loading and around building.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Radio62095_PlaylistManager extends IntentService {


    /**
     * Every action and broadcast name is this prefix plus a suffix, e.g. prefix + "action.LOAD",
     * so senders and receivers must build names the same way.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Radio62095.PlaylistManager.";
    }

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent; broadcasts sent
     * through it stay inside the app process.
     */
    private LocalBroadcastManager broadcaster;

    public Radio62095_PlaylistManager() {
        super("Radio62095_PlaylistManager");
    }



    /**
     * Static, so the playlist outlives a single service instance while the process lives, and the
     * next EXPAND or SAVE reads it.
     */
    private static Playlist currentPlaylist;


    // Status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    // Processing
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The loader and expander are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy to cancel work, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and not cleared here, so it holds for any request this instance
     * still handles.
     */
    private volatile boolean cancelled;



    /**
     * Called on the worker thread after a successful load or expansion.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getPlaylist() {
        return currentPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }



    /**
     * Cancels a read or write still in progress, but leaves a write running while status is
     * SAVING; a running or pending expansion is always cancelled.
     */
    @Override
    public void onDestroy() {
        // If asked to quit, don't cancel a ongoing save
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isReading() || loader.isWriting()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }



    /**
     * CANCEL is handled here because onStartCommand runs on the main thread at once, whereas
     * onHandleIntent would see it only after the request in progress finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)
                && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            String action = intent.getAction();


            // / LOAD


            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is recorded first so isLoadingOrExpanding reports true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86400000 ms, i.e. 24 hours; createLoadIntent
                // always puts 0, which accepts any age.
                long maxAgeMilliseconds = intent.getLongExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                Playlist playlist = null;

                // A null or empty filename reports ERROR_LOADING without reading anything.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load
                playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // Cancelled
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    // Checked after loading whatever its result, so a cancel discards even a
                    // loaded playlist; the expander may be one left by an earlier EXPAND in this
                    // instance.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Not fresh
                if (playlist == null) {
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    // Receivers tell the cases apart by the status name in the extra, e.g. "STALE"
                    // or "NOT_FOUND".
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // NOTE: Put status because PlaylistManager handles several error conditions
                    broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }

                // Loaded
                if (playlist != null) {
                    // AudioService is told before the current playlist is replaced and before
                    // listeners get the broadcast.
                    AudioService.onPlaylistLoaded(playlist);

                    // Set current playlist
                    setPlaylist(playlist);

                    // Broadcast action so that listeners know the operation finished
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // NOTE: Status is set in loadPlaylist()
                    broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

            // / EXPAND


            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND needs a playlist already set by LOAD or an earlier EXPAND.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist expandedPlaylist = null;

                // Current playlist
                playlist = getPlaylist();

                // With no current playlist the error broadcast carries neither filename nor id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept in a local so the later error broadcasts can still name the source
                // playlist.
                String playlistId = playlist.id;
                // A missing extra leaves 0, which is not a valid resource id, so callers must
                // supply all four arrays for getStringArray to succeed.
                int filesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                // Example: a null filename passes the "" test, so with the extra true savePlaylist
                // is still called and then reports ERROR_SAVING.
                boolean saveAfterExpanding = ((!"".equals(filename))
                        && intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // Cancelled
                if (cancelled) {
                    // Cancelled before building, so no expander is created for this request.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the id and timestamp of the current playlist.
                        expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.timestamp);
                        if (expander != null) {
                            // The four arrays are passed to addTracks in the order files, titles,
                            // descriptions, track types.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // These playlist settings must be copied onto the expander before
                            // build() runs.
                            expander.filesPerForwardButtonPress = playlist.filesPerForwardButtonPress;
                            expander.systemDirectoriesForTracks = playlist.systemDirectoriesForTracks;
                            expander.userDirectoryForTracks = playlist.userDirectoryForTracks;
                            expander.externalStorageDirectoryName = playlist.externalStorageDirectoryName;
                            expander.ownerClass = playlist.ownerClass;
                            // Stays null if getResources returned null, which leads to
                            // ERROR_EXPANDING below.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Cancelled
                if (cancelled || ((expander != null) && expander.isCancelled())) {
                    // The expander is checked after build() returns, so a cancel that arrives
                    // during expansion discards the result.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // EXPANDED is recorded before AudioService is notified.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Set current playlist
                    if (expandedPlaylist != null) {

                        // Broadcast action so that listeners know the operation finished
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on, a further EXPAND or SAVE works on the expanded playlist.
                        setPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving follows the PLAYLIST_EXPANDED broadcast, and status moves on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

            // / SAVE
            //


            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist records SAVING again once its arguments pass the checks.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = null;

                // Current playlist
                playlist = getPlaylist();

                String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");

                // With no current playlist this ends in ERROR_SAVING.
                savePlaylist(playlist, filename);

            // / CANCEL


            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }



    /**
     * Returns a playlist only when the read succeeds and the file's timestamp is within the age
     * limit; otherwise it returns null and sets status to STALE, NOT_FOUND or ERROR_LOADING, or
     * leaves it unchanged when the load was cancelled. The new loader replaces the field so the
     * cancel paths reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                // / Current time
                long now = System.currentTimeMillis();

                // / Load from file
                loader.read(this, filename);

                // / Check if cancelled or failed
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Failure takes precedence over cancellation when choosing the status.
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    // A cancelled load returns null without changing status.
                    return playlist;
                }

                // / Age
                long age = now - loader.timestamp;

                // / Max age is 0 or negative - always load
                if ((maxAgeMilliseconds <= 0)
                        || ((age >= 0) && (age <= maxAgeMilliseconds))) {
                    // Example: a limit of 86400000 and a timestamp 1000 ms before now gives age
                    // 1000, so FRESH; a timestamp after now gives a negative age, which is STALE
                    // unless the limit is 0 or less.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return playlist;

                // / Too old
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }



    /**
     * Writes only a non-null playlist to a non-empty filename; success broadcasts PLAYLIST_SAVED
     * and returns, and every other path falls through to ERROR_SAVING. Because status is SAVING
     * during the write, onDestroy leaves the write running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast action so that listeners know the operation finished
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // NOTE: Status is set in savePlaylist()
                broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException from the write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }





    /**
     * commit() writes synchronously, so getStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Radio62095.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
            if (sharedPrefEditor != null) {
                sharedPrefEditor.putString("STATUS", status.name());
                sharedPrefEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Radio62095.PlaylistManager", MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the stored status, not this instance's field, so it works from any component with a
     * ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 takes loadPlaylist's always-accept branch, so a load started this way is
     * never reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(
                getActionPrefix() + "action.LOAD",
                null, context, Radio62095_PlaylistManager.class);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        long maxAgeMilliseconds = 0;
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        return i;
    }

    /**
     * The status name is always included; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }



}
