/*
 * Runs playlist work in the background, one queued request at a time, and reports each outcome
 * through local broadcasts. A load request reads a file with Playlist.PlaylistLoader and checks
 * the file's age; on success it stores the result as the static current playlist and passes it to
 * AudioService. An expand request builds a larger playlist from that current playlist plus four
 * string-array resources using Playlist.PlaylistExpander, and can then save it; a save request
 * writes the current playlist. Each phase is recorded by setStatus in a field and in a private
 * preferences file, so other components can query progress through the static status helpers. A
 * cancel request is acted on in onStartCommand by flagging the running loader or expander, and
 * onHandleIntent checks those flags after each long step.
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

public class Audio239948_PlaylistManager extends IntentService {
    /**
     * Prefixes every action and broadcast name, and is also the source of PREFS_FILE.
     */
    private static final String ACTION_PREFIX =
            "com.dalvitix.dev18.hebrewaudiobible.Audio239948.PlaylistManager.";
    private static final String INTERAPPCOM_PREFIX =
            "com.dalvitix.dev18.hebrewaudiobible.";

    /**
     * Extras use the shorter package prefix, not ACTION_PREFIX, so their names differ in form from
     * the action names.
     */
    private static final String EXTRA_PREFIX =
            INTERAPPCOM_PREFIX + "PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    /**
     * A load needs EXTRA_FILENAME; EXTRA_MAX_AGE_MILLISECS is optional, and zero or less disables
     * the age check.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID; the not-loaded broadcast carries EXTRA_STATUS
     * and EXTRA_FILENAME instead.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * An expand reads four resource ids plus an optional filename and save flag, and works on the
     * current playlist.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Holds a PlaylistStatus name, as produced by status.name().
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Drops the trailing dot from ACTION_PREFIX, giving
     * "com.dalvitix.dev18.hebrewaudiobible.Audio239948.PlaylistManager" as the preferences file
     * name.
     */
    private static final String PREFS_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf("."));
    /**
     * Key in PREFS_FILE under which setStatus stores the status name.
     */
    private static final String STATUS = "STATUS";

    /**
     * Shared by every instance and by callers through the static accessors; a successful load or
     * expand replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read these while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared in this class, so later load or expand
     * requests handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio239948_PlaylistManager() {
        super("Audio239948_PlaylistManager");
    }

    /**
     * Lets other classes set the playlist that ACTION_EXPAND and ACTION_SAVE operate on.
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

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        return active;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = true;
        // Every broadcast in this class goes through this instance, so it relies on onCreate
        // having run first.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still reading or writing is marked cancelled, unless status is SAVING, so a
        // save in progress is left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        active = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the queue, so a cancel
        // takes effect at once instead of waiting behind the work it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            // The cancel intent is still passed to super below and queued; onHandleIntent then
            // does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMilliseconds =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation may come from the service flag, the loader's state, or an expander
                // left over from an earlier expand in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before AudioService is told and before the
                        // broadcast, so receivers calling getCurrentPlaylist see the new list.
                        currentPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local snapshot, so a later setCurrentPlaylist from another thread does not change
            // which playlist this expand works on.
            final Playlist scannedPlaylist = currentPlaylist;
            Playlist playlist = null;
            if (scannedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String scannedPlaylistId = scannedPlaylist.id;
            // A missing id extra defaults to 0, which getStringArray below treats as a missing
            // resource, so callers supply all four.
            final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String expandedPlaylistFileName =
                    intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test; savePlaylist then rejects it and reports
            // ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals(expandedPlaylistFileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, scannedPlaylist.id);
                return;
            } else if (scannedPlaylist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the scanned playlist's id and timestamp and copies
                    // its author, directories, version and owner class, so the expanded playlist
                    // keeps the original's identity and metadata before the resource tracks are
                    // added.
                    expander = new Playlist.PlaylistExpander(scannedPlaylist.id, scannedPlaylist.timestamp);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.PlaylistExpander newExpander = expander;
                        newExpander.author = scannedPlaylist.author;
                        newExpander.userDirectoryForTracks = scannedPlaylist.userDirectoryForTracks;
                        newExpander.version = scannedPlaylist.version;
                        newExpander.systemDirectoriesForTracks = scannedPlaylist.systemDirectoriesForTracks;
                        newExpander.ownerClass = scannedPlaylist.ownerClass;
                        playlist = newExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked again because a cancel can arrive from the main thread while tracks are
            // being added and built.
            if (cancelled || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, scannedPlaylistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // Saving runs only after the expanded broadcast, so listeners see EXPANDED first,
                // then SAVING and SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, expandedPlaylistFileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, scannedPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // If no playlist is current, savePlaylist sets ERROR_SAVING and broadcasts an error.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when the read succeeds, is not cancelled and the file is young
     * enough; otherwise it returns null and leaves status STALE, ERROR_LOADING or NOT_FOUND, or
     * LOADING if the read was cancelled without failing.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
            this.loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                try {
                    // Taking the time before reading keeps the read's own duration out of the age.
                    final long before = System.currentTimeMillis();
                    loader.read(this, filename);
                    if (!loader.isCancelled() && !loader.hasFailed()) {
                        final long lastModifiedMillis = loader.timestamp;
                        // Example: with maxAge 86,400,000 and a file written two hours earlier,
                        // age is 7,200,000, so the playlist is FRESH; a timestamp later than
                        // before gives a negative age and STALE.
                        final long age = before - lastModifiedMillis;
                        if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                            Playlist playlist = loader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            return playlist;
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } catch (FileNotFoundException e) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        return null;
    }

    /**
     * Success returns early; null or empty input, or a write IOException, falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            // Set again here because the expand path calls this with status EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // The writing loader replaces the field so a cancel or onDestroy can see it; onDestroy
            // leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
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
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, then commit() writes synchronously, so getStatus in another
     * component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the file setStatus writes and returns UNKNOWN when no status has been stored yet;
     * valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            final String status = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return PlaylistStatus.LOADING == playlistStatus || PlaylistStatus.EXPANDING == playlistStatus;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return PlaylistStatus.SAVING == playlistStatus || PlaylistStatus.EXPANDING == playlistStatus;
    }

    /**
     * A max age of 0 disables the age check, so the file loads however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio239948_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     *
     * @param filename Nullable filename
     * @param scannedPlaylistId Nullable
     */
    private void broadcastError(String filename, String scannedPlaylistId) {
        // The status is whatever setStatus last stored; the filename and playlist id are added
        // only when non-null, so receivers must allow for either extra being absent.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (scannedPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, scannedPlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
