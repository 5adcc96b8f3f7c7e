/*
 * Runs playlist requests one at a time on an IntentService worker thread: load a playlist file,
 * expand the loaded playlist with tracks named in string-array resources, and save a playlist to a
 * file. The current playlist lives in a static field that survives service instances, so an expand
 * or save acts on whatever the last successful load or expand left there. Each step writes its
 * status to shared preferences through setStatus() and then announces its outcome with a local
 * broadcast. A cancel request is handled on the main thread in onStartCommand(), which sets flags
 * and marks the current loader or expander; the worker checks them after loading or expanding.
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
 * IntentService that loads, expands and saves the shared playlist one request at a time on its
 * worker thread. Each step's status is also written to shared preferences so other components can
 * read it through getStatus().
 */
public class Audio41110_PlaylistManager extends IntentService {

    /**
     * The action and broadcast names below start with this prefix, so receivers can match them
     * with it; the extra keys use a different prefix without "Audio41110".
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.";
    }
    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist; it carries the status name and the filename.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Always carries the status name; the filename and playlist id are added only when they are
     * not null.
     */
    private static final String BROADCAST_ERROR = "com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.broadcast.ERROR";

    // Preference key under which the status is stored
    private static final String PLAYLIST_STATUS_TOKEN = "STATUS";

    // Intent Actions
    private static final String ACTION_LOAD = "com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.action.SAVE";
    /**
     * Handled in onStartCommand() as soon as it arrives, not in queue order.
     */
    private static final String ACTION_CANCEL = "com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.action.CANCEL";

    // Extras
    private static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    /**
     * Missing means one day; zero or less turns off the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four ids must each name a string-array resource; the arrays are passed together to
     * addTracks().
     */
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives each service instance. It is replaced only after a successful load or
     * expand, and always before the matching broadcast, so receivers can read it through
     * getPlaylist().
     */
    private static Playlist loadedPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only to true, from the main thread, and read by the worker thread; once set, every later
     * load or expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Both are replaced for each request so a cancel request or onDestroy() can reach the one now
     * running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value last written to preferences by setStatus(); broadcastError() reads this
     * field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio41110_PlaylistManager() {
        // The name is used for the worker thread.
        super("Audio41110_PlaylistManager");
    }

    /**
     * Neither accessor synchronizes; the field is written from the worker thread.
     */
    static void setPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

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
        // The context argument is not used; the answer comes from the static flag set in
        // onCreate() and cleared in onDestroy().
        return active;
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding that is underway
        if (status != PlaylistStatus.SAVING) {
            // While saving, the loader is not marked cancelled, so a write in progress is left to
            // finish.
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        // Cleared before super.onDestroy() so isActive() reports false from here on.
        active = false;
        super.onDestroy();
    }

    /**
     * Handles a cancel request at once; all other requests are queued for onHandleIntent().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null when the system restarts the service.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set before the loader and expander are marked, so the worker sees cancellation
                // even if neither exists yet.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the whole service to stop, whatever requests are still queued.
                stopSelf();
            }
        }

        // The cancel intent is queued as well; onHandleIntent() does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Set before validation, so an empty filename still records LOADING and then
            // ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            // Get playlist filename and maximum age. If the maxAge is 0 or less, the file is always loaded;
            // if it is unspecified, one day is used.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms; createLoadIntent() passes 0,
            // which loads the file at any age.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

            // A null filename is left out of the error broadcast, because broadcastError() adds
            // only non-null values.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Try to load the playlist.
            Playlist result = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation wins over a result, so a cancelled load is not passed to AudioService.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                // Overwrites whatever loadPlaylist() recorded, even FRESH, so receivers see
                // CANCELLED_LOADING.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (result != null) {
                // AudioService gets the playlist first, then the static field is replaced, then
                // the broadcast is sent.
                AudioService.onPlaylistLoaded(result);
                if (result != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = result;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    // Receivers can compare this id with getPlaylist().id to confirm which
                    // playlist arrived.
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            }
            else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // Expand the loaded playlist with the tracks named in resources
            setStatus(PlaylistStatus.EXPANDING);

            // Read once, so the expansion works on one playlist even if the static field changes
            // meanwhile.
            Playlist playlist = loadedPlaylist;

            if (playlist != null) {
                String playlistId = playlist.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: filename "" gives false; filename null skips that test and reads the
                // extra, and a true value then reaches savePlaylist(), which records ERROR_SAVING
                // for a null filename.
                boolean saveAfter = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Expand the loaded playlist.
                Playlist expandedPlaylist = null;
                // Checked before reading any resources, so an early cancel does no work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources res = getResources();

                    if (res != null) {
                        // Stored in the field so onStartCommand() and onDestroy() can cancel it.
                        // The expanded playlist keeps the same id and timestamp.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);
                        // The expander is built with the loaded playlist's id and timestamp.
                        if (expander != null) {
                            // Create the track list to append to the playlist
                            String[] tracksFilenames = res.getStringArray(filesResId);
                            String[] tracksTitles = res.getStringArray(titlesResId);
                            String[] tracksDescriptions = res.getStringArray(descriptionsResId);
                            String[] tracksTypes = res.getStringArray(trackTypesResId);

                            // Create a new expanded playlist and expand the tracks.
                            expander.description = playlist.description;
                            // Together with the description above, these fields carry the loaded
                            // playlist's metadata over to the expanded one.
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.externalStorageDirectoryName = playlist.externalStorageDirectoryName;
                            expander.ownerClass = playlist.ownerClass;
                            // The loaded playlist itself is not changed; the built playlist
                            // replaces it only after the cancellation check below.
                            expandedPlaylist = expander.addTracks(tracksFilenames, tracksTitles, tracksDescriptions, tracksTypes).build();
                        }
                    }
                }

                // Checked after expansion, so a cancel that arrives while addTracks() runs wins
                // over the result.
                if (cancelled || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (expandedPlaylist != null) {
                    // EXPANDED is committed before AudioService and the receivers are told.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; loadedPlaylist is replaced
                    // just below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Runs after the broadcast on the same thread; the status then moves to SAVING
                    // and then to SAVED or ERROR_SAVING, replacing EXPANDED.
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }
                else {
                    // Reached when getResources() returned null, so nothing was built.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                }
            }
            else {
                // An expand request that arrives before any successful load ends here.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Save playlist to file.
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the static field holds now; a null playlist leads to ERROR_SAVING.
            Playlist playlistToSave = loadedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlistToSave, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().

        }
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file, each recording its own status
     * except cancel, which leaves LOADING for the caller to replace with CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist result = null;
            long now = System.currentTimeMillis();

            // Try to load the playlist.
            try {
                // FileNotFoundException is caught as NOT_FOUND; any other IOException is caught as
                // ERROR_LOADING.
                loader.read(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Get the age of the playlist file. A negative age counts as stale.
                //   If maxAge is zero or less, load regardless of age.
                long ageMillis = now - loader.timestamp;
                // Example: with maxAge 86,400,000 and a file written 90,000,000 ms ago, the age is
                // over the limit, so the status is STALE; a timestamp in the future gives a
                // negative age, which is also STALE.
                if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // The playlist is built only after the file has been read and found fresh enough.
                result = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
            catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }

            // Still null when an exception was caught.
            return result;
        }

        return null;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when the write throws, it
     * falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field, where a cancel request can mark it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.write(this, filename);
                // SAVED is recorded only after write() returns without an exception.
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            }
            catch (IOException e) { e.printStackTrace(); }
        }

        // Reached on missing input or an IOException, and broadcastError() then reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Records the current status of the playlist and stores it in preferences.
     * @param newStatus Current status of the playlist
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before the preferences are written, so broadcastError() uses the new
        // status even if storing it is skipped.
        status = newStatus;

        // Store status in preferences
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant's name; getStatus() turns it back with valueOf().
                editor.putString(PLAYLIST_STATUS_TOKEN, newStatus.name());
                // commit() writes synchronously, so getStatus() sees the new value as soon as
                // this returns. Blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Reads the value setStatus() last committed, which persists in preferences across service
     * instances; UNKNOWN when the key is absent.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_STATUS_TOKEN)) {
                status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_TOKEN, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read preferences, not the in-memory field, so they work from any component
        // and whether or not the service is running.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The max age of 0 makes the load ignore the file's age; the caller still has to start the
     * service with this intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio41110_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Reads the status field, so setStatus() must be called before this for the broadcast to carry
     * the right status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

}
