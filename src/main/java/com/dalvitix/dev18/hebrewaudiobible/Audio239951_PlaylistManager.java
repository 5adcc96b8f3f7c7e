package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvitix.dev18.hebrewaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev18.hebrewaudiobible.Playlist.PlaylistLoader;
import com.dalvitix.dev18.hebrewaudiobible.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the loading, expanding and saving of playlists in the background.
 */
public class Audio239951_PlaylistManager extends IntentService {
    /**
     * Actions handled on the worker thread by onHandleIntent. ACTION_CANCEL is also acted on
     * earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager.action.CANCEL";

    // Parameters
    private static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast actions
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = "com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager.broadcast.ERROR";

    /**
     * Static so the playlist outlives this service, which IntentService stops once its queue is
     * empty. Other components reach it through the static accessors.
     */
    private static Playlist loadedPlaylist;     // the currently loaded playlist

    private LocalBroadcastManager broadcastManager;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each load and save. onStartCommand and onDestroy reach the current instance
     * from the main thread.
     */
    private volatile PlaylistLoader playlistStorage;
    private volatile PlaylistExpander playlistBuilder;

    // The status of the PlaylistManager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The status is persisted here so that getStatus can read it from other components without a
     * reference to this service.
     */
    private static final String SHARED_PREF_NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager";
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";


    /**
     * Sets the loaded playlist to the specified playlist.
     *
     * @param playlist The playlist to set it to.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Gets the currently loaded playlist.
     *
     * @return The currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Gets the action prefix of the PlaylistManager.
     *
     * @return The action prefix.
     */
    public static String getActionPrefix() {
        // Matches the start of the action and broadcast names above, but not the extra names,
        // which lack the Audio239951 segment.
        return "com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager.";
    }

    public Audio239951_PlaylistManager() {
        super("Audio239951_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write in progress is left to finish. Only loads and expansions are cancelled when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isReading() || playlistStorage.isWriting())) {
            // attempt to cancel PlaylistLoader (unless we're in the middle of saving)
            playlistStorage.state = LoadState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            // attempt to cancel PlaylistExpander
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy with an earlier intent. A
        // cancel queued behind that job would arrive too late, so it is acted on here.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    // attempt to cancel PlaylistLoader
                    playlistStorage.state = LoadState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    // attempt to cancel PlaylistExpander
                    playlistBuilder.cancel();
                }
                // stopSelf() without an id stops the service even if more intents are queued.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            /* Load action */
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to 24 hours
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    // Load the playlist
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after the load because any of the three can be cancelled from
                    // onStartCommand while loading runs. A cancelled load reports an error even if
                    // a playlist came back.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Let the AudioService know about the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);

                        // Stored before broadcasting so that receivers calling getCurrentPlaylist
                        // see it.
                        loadedPlaylist = playlist;

                        // Notify the listener
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Notify the listener
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is whatever loadPlaylist set, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) { // Expand action
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever the last load or expand left in the static field.
                final Playlist playlistSkeleton = loadedPlaylist;
                if (playlistSkeleton == null) {
                    // nothing loaded that could be expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured up front so that the error broadcasts below name the skeleton's id.
                final String playlistId = playlistSkeleton.id;
                final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                final String filename;
                final boolean saveAfterExpanding;
                Resources resources;
                Playlist expandedPlaylist = null;

                // The caller must supply all four resource ids. The default, 0, names no resource.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null one does not, and savePlaylist then
                // reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistSkeleton.id);
                    return;
                } else if (playlistSkeleton != null && (resources = getResources()) != null) {
                    final String[] audioUrls, titles, descriptions, trackTypes;

                    // Expand the playlist
                    playlistBuilder = new PlaylistExpander(playlistSkeleton.id, playlistSkeleton.timestamp);

                    if (playlistBuilder != null) {
                        audioUrls = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        playlistBuilder.description = playlistSkeleton.description;

                        // remaining settings inherited from the playlist skeleton
                        playlistBuilder.category = playlistSkeleton.category;
                        playlistBuilder.author = playlistSkeleton.author;
                        playlistBuilder.language = playlistSkeleton.language;
                        playlistBuilder.ownerClass = playlistSkeleton.ownerClass;

                        expandedPlaylist = playlistBuilder.addTracks(audioUrls, titles, descriptions, trackTypes).build();
                    }
                }

                // Checked before the result, so a cancel that still produced a playlist is
                // reported as cancelled.
                if (cancelled || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Let the AudioService know that the playlist was expanded
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // Notify the listener
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the skeleton before broadcasting so that receivers see the
                        // expanded playlist.
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // If this save fails, EXPANDED is overwritten with ERROR_SAVING and an error
                    // broadcast follows the expanded one.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {    // Save action
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent is handled, which may come
                // from an earlier expand in the queue.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {  // Cancel action
                // cancelling is handled in onStartCommand(), not here
            }
        }
    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // This local shadows the static field. Only the caller stores the result.
        Playlist loadedPlaylist = null;

        playlistStorage = new PlaylistLoader();

        if (playlistStorage != null) {
            try {
                final long now = System.currentTimeMillis();
                long ageMillisecs;

                // The file is read first; a stale one is then rejected before a playlist is made
                // from it.
                playlistStorage.read(this, filename);
                // Example: a timestamp 1000 ms in the past gives an age of 1000, which is fresh
                // under the 86400000 default.
                ageMillisecs = now - playlistStorage.timestamp;

                // The cancelled branch returns null and leaves the status at LOADING.
                if (playlistStorage.isCancelled()) {
                    // cancelled
                } else if (playlistStorage.hasFailed()) {
                    // loader reported an error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (maxAgeMillisecs > 0
                        && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    // playlist is too old
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // load the playlist proper
                    loadedPlaylist = playlistStorage.createPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Handle action Save in the provided background thread with the provided
     * parameters.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING keeps onDestroy from cancelling this write.
            setStatus(PlaylistStatus.SAVING);

            playlistStorage = new PlaylistLoader(playlist);
            if (playlistStorage == null) {
                return;
            }

            try {
                playlistStorage.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Notify the listener
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }

            // if we reach this point, an error occurred
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets and stores the status of the PlaylistManager.
     *
     * @param status The new status
     */
    private void setStatus(PlaylistStatus status) {
        // broadcastError reads this field, so the status must be set before any error broadcast.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_KEY_STATUS, status.name());
                // commit() writes synchronously, so a getStatus call right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Gets the status of the PlaylistManager.
     *
     * @return The current status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREF_KEY_STATUS)) {
            String statusStr = prefs.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a name that is no longer a constant.
            // Renaming a status therefore breaks values already stored.
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    /**
     * Returns true if the PlaylistManager is currently expanding a playlist.
     *
     * @return True if the PlaylistManager is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reflects the last stored status, not whether work is actually running.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the PlaylistManager is currently loading or expanding a playlist.
     *
     * @return True if the PlaylistManager is currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the PlaylistManager is currently saving or expanding a playlist.
     *
     * @return True if the PlaylistManager is currently saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns an intent with which the PlaylistManager can be told to
     * load a playlist.
     *
     * @param context  The context within which to create the intent.
     * @param filename A String containing the filename of the playlist to be loaded.
     * @return A newly created Intent that is ready to be sent to the PlaylistManager.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio239951_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 loads the playlist however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Broadcasts the current error condition to the listener.
     *
     * @param filename   A String containing the filename of the playlist concerned, or null.
     * @param playlistId A String containing the ID of the playlist concerned, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Notify the listener
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        // Receivers must list CATEGORY_DEFAULT in their filter, because IntentFilter rejects an
        // intent carrying a category the filter lacks.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
