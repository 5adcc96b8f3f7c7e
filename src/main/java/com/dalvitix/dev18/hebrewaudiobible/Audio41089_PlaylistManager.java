/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, and
 * reports each outcome through local broadcasts. A load reads a file and accepts it only if it is
 * recent enough. An expand builds a larger playlist from string-array resources on top of the
 * loaded one. Both store their result in the static current playlist, which later expand and save
 * requests read, so a load must succeed before either of them has anything to work on. Each step
 * records a status in shared preferences, so other components can query progress through the
 * static helpers without binding to the service.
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
public class Audio41089_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; replaced only by a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader of the current load or save; volatile because onStartCommand and onDestroy
     * touch it from the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set only by ACTION_CANCEL in onStartCommand; checked before and after the long steps of load
     * and expand.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status that setStatus also writes to preferences; broadcastError
     * reports this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio41089_PlaylistManager() {
        super("Audio41089_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast helper can use it without a
        // null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read or write in progress is marked cancelled unless the status is SAVING, so
        // destroying the service does not interrupt a save.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting()))
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while onHandleIntent requests
        // wait in a queue; handling cancel here lets it reach work that is already running. The
        // cancel intent is still queued by super and reaches onHandleIntent later, where it does
        // nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Starting point for this service
     * @param intent The service request
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null name adds no filename extra to the error broadcast; an empty name is
                // still attached.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist result = loadPlaylist(filename, maxAgeMillis);
                // Cancellation takes precedence over any result, whether it came from the flag or
                // from the loader's own state.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (result == null) {
                    final Intent loadFailedIntent = new Intent();
                    loadFailedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadFailedIntent);
                } else {
                    // AudioService receives the playlist only on a fresh, uncancelled load.
                    AudioService.onPlaylistLoaded(result);
                    final Intent loadFinishedIntent = new Intent();
                    loadFinishedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                    loadFinishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast, so a receiver that reacts by sending
                    // ACTION_EXPAND or ACTION_SAVE finds the new playlist.
                    currentPlaylist = result;
                    loadFinishedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadFinishedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(loadFinishedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expand works on one playlist even if the
                // static field is replaced meanwhile.
                final Playlist localPlaylist = currentPlaylist;
                if (localPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = localPlaylist.id;
                // A missing extra gives id 0, which Resources.getStringArray rejects with
                // Resources.NotFoundException; this method does not catch it.
                final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off here. A null filename still passes this test,
                // but savePlaylist then reports ERROR_SAVING.
                final boolean alsoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist result = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, localPlaylist.id);
                    return;
                } else if (localPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Seeded with the loaded playlist's id and timestamp, and stored in the
                        // field so a cancel can reach it while it builds.
                        playlistBuilder = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.timestamp);
                        if (playlistBuilder != null) {
                            String[] files = resources.getStringArray(filesArrayId);
                            String[] titles = resources.getStringArray(titlesArrayId);
                            String[] descriptions = resources.getStringArray(descriptionsArrayId);
                            String[] trackTypesStr = resources.getStringArray(trackTypesArrayId);
                            // These settings are copied from the loaded playlist so that the
                            // expanded playlist keeps them.
                            playlistBuilder.filesPerForwardButtonPress = localPlaylist.filesPerForwardButtonPress;
                            playlistBuilder.systemDirectoriesForTracks = localPlaylist.systemDirectoriesForTracks;
                            playlistBuilder.userDirectoryForTracks = localPlaylist.userDirectoryForTracks;
                            playlistBuilder.externalStorageDirectoryName = localPlaylist.externalStorageDirectoryName;
                            playlistBuilder.ownerClass = localPlaylist.ownerClass;
                            result = playlistBuilder.addTracks(files, titles, descriptions, trackTypesStr).build();
                        }
                    }
                }
                // Checked again after building, because a cancel can arrive while the arrays are
                // being expanded.
                if (cancelled || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result != null) {
                    // EXPANDED is set before the listeners are told. If a save follows,
                    // savePlaylist changes the status to SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (alsoSave)
                        savePlaylist(result, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. With none loaded yet, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist localPlaylist = currentPlaylist;
                savePlaylist(localPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeded and the file is within the age limit. Every
     * other outcome returns null with a status set, except a cancel, which the caller detects from
     * the loader.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Stored in the field before read() so ACTION_CANCEL and onDestroy can reach this loader
        // while it runs.
        playlistFile = new Playlist.PlaylistLoader();
        // Wraps the read so that FileNotFoundException and IOException each become a status
        // instead of ending the request.
        if (playlistFile != null) {
            try {
                // Taken before read() so the time spent reading is not counted as file age.
                final long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: now = 10,000 and timestamp = 4,000 give an age of 6,000. With a
                    // limit of 5,000 the file is STALE. A negative age, meaning a timestamp later
                    // than now, is also STALE.
                    final long fileAge = now - playlistFile.timestamp;
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A successful write broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or
     * empty filename, or an IOException all fall through to the ERROR_SAVING error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field like a load. Because the status is SAVING, onDestroy leaves this
            // write running.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null)
                return;
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent savedIntent = new Intent();
                savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The current status is always sent. Filename and playlist id are added only when they are
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value. It blocks only the worker thread, because every call here comes from onHandleIntent.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads preferences rather than the field, so it works from any component without the service
     * running. An absent key gives UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 skips the age check, so any file that is read successfully is accepted as
     * FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(Audio41089_PlaylistManager.ACTION_LOAD, null, context, Audio41089_PlaylistManager.class);
        loadIntent.putExtra(Audio41089_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audio41089_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
        return loadIntent;
    }

    /* Intent extra to specify the filename to load or save */
    static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";

    /* Intent extra to specify the maximum age of the loaded file */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /* Broadcast specifying a playlist has loaded
       EXTRA_PLAYLIST_ID: the id of the loaded playlist
       EXTRA_FILENAME:    the filename given to ACTION_LOAD */
    static final String PLAYLIST_LOADED_BROADCAST   = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_BROADCAST    = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String ERROR_BROADCAST             = getActionPrefix() + "broadcast.ERROR";

    static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
    private static final String STATUS = "STATUS";
    /**
     * Preferences file that holds the STATUS key written by setStatus and read by getStatus.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio41089.PlaylistManager";

    /* Intent (action) to load the given filename (and expect a broadcast result) */
    public static String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /* Intent (action) to expand previously loaded playlist from R.array resources (and report completion) */
    public static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /* Intent (action) to save the given filename */
    public static String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /* Intent (action) to cancel any loading or expanding operations */
    public static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    //region Public Intent extras
    /* Action prefix used for intents */
    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Audio41089.PlaylistManager.";
    }

    /* Intent extra to hold the array id of the filenames to expand into playlist entries */
    public static final String EXTRA_FILES_RES_ID            = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";

    /* Intent extra to hold the array id of the titles to expand into playlist entries */
    public static final String EXTRA_TITLES_RES_ID           = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";

    /* Intent extra to hold the array id of the descriptions to expand into playlist entries */
    public static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /* Intent extra to hold the array id of the track types to expand into playlist entries */
    public static final String EXTRA_TRACK_TYPES_RES_ID      = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /* Intent extra to indicate that expanding should be followed by saving */
    public static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    //endregion
}
