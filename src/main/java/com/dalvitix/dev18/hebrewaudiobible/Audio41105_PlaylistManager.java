/*
 * Runs playlist work in the background, one intent at a time: loading a saved playlist file and
 * checking its age, expanding the current playlist with tracks read from string-array resources,
 * and saving a playlist to a file. Each result goes to AudioService through its static callbacks,
 * where one applies, and to local broadcasts carrying the filename, playlist id or status. The
 * playlist being worked on sits in a static field shared by every instance, so EXPAND and SAVE
 * need a prior LOAD or setPlaylist. Status is kept in a field and copied to shared preferences,
 * which is how other components query it. A CANCEL intent is acted on at once in onStartCommand;
 * load and expand check for it after their work finishes.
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
 * IntentService calls onHandleIntent on a single worker thread, while onStartCommand and onDestroy
 * run on the main thread, so fields touched by both sides are volatile.
 */
public class Audio41105_PlaylistManager extends IntentService {
    /**
     * Last value passed to setStatus; broadcastError sends its name, and onDestroy reads it to
     * leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save, so a cancel or onDestroy reaches only the most recent read
     * or write.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Created anew for each expand that gets as far as reading resources, and kept after it
     * finishes.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent on the main thread and read by the worker after loading or
     * expanding.
     */
    private volatile boolean cancelled;
    private static Playlist currentPlaylist; // only one of these across all instances

    public Audio41105_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio41105_PlaylistManager");
    }

    /**
     * Lets other code supply the playlist that EXPAND extends and SAVE writes, without a LOAD.
     */
    static void setPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    @Override
    public void onCreate() {
        super.onCreate();
        active = true;
        // Local broadcasts are delivered only within this app's process.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        return active;
    }

    @Override
    public void onDestroy() {
        // If service is being terminated, interrupt any work going on in worker thread
        if (status != PlaylistStatus.SAVING){
            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
                // Cancel the file read
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Expansion is cancelled whatever the status, including during a save.
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            // Cancel playlist expansion
            playlistBuilder.cancel();
        }
        // otherwise, we let the saving finish
        active = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Asynchronously cancel
            final String action = intent.getAction();
            // Handled here, not in onHandleIntent, because a queued CANCEL would only run after
            // the work it is meant to stop had finished.
            if (PlaylistAction.CANCEL.equals(action)) {
                this.cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels the same loader and
                // expander again.
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to IntentService and queued; onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PlaylistAction.LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is 1000*60*60*24 = 86,400,000 ms, one day;
                // createLoadIntent always passes 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Sends ERROR_LOADING; with a null filename the error broadcast has no
                    // filename extra.
                    broadcastError(filename, null);
                } else {
                    // load the playlist from its file
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a cancel that lands during the read
                    // still discards the result.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        // cancelled while loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null)  {
                                // AudioService is told before currentPlaylist is replaced, so
                                // during this call getPlaylist still returns the previous
                                // playlist.
                                AudioService.onPlaylistLoaded(playlist);
                                // notify listeners
                                Intent responseIntent = new Intent();
                                responseIntent.setAction(PlaylistResponse.PLAYLIST_LOADED);
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast so listeners calling
                                // getPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                responseIntent.putExtra(EXTRA_FILENAME, filename);
                                responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(responseIntent);
                            }
                        } else {
                            // playlist wasn't loaded
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(PlaylistResponse.PLAYLIST_NOT_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            responseIntent.putExtra(EXTRA_STATUS, status.name());
                            responseIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                    }
                }
            } else if (PlaylistAction.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so the whole expand works from the same base playlist even if
                // setPlaylist runs meanwhile.
                Playlist oldPlaylist = currentPlaylist;
                String oldPlaylistId = null;
                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;
                    // All four resource ids are required: a missing extra yields 0, and
                    // Resources.getStringArray throws NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" gives false; a null filename with the extra true gives
                    // true, and savePlaylist then reports ERROR_SAVING.
                    boolean shouldSave = !"".equals(filename) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    Playlist newPlaylist = null;
                    // A cancel that came before any resources were read ends the expand here,
                    // without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new playlist keeps the old id and timestamp, so listeners
                                // can match it to the one it replaces.
                                playlistBuilder = new Playlist.PlaylistExpander(
                                        oldPlaylist.id, oldPlaylist.timestamp);
                                if (playlistBuilder != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    Playlist.PlaylistExpander expander = playlistBuilder;
                                    // The expanded playlist keeps the id, timestamp and track
                                    // settings of the one it replaces.
                                    expander.filesPerForwardButtonPress = oldPlaylist.filesPerForwardButtonPress;
                                    expander.systemDirectoriesForTracks = oldPlaylist.systemDirectoriesForTracks;
                                    expander.userDirectoryForTracks = oldPlaylist.userDirectoryForTracks;
                                    expander.externalStorageDirectoryName = oldPlaylist.externalStorageDirectoryName;
                                    expander.ownerClass = oldPlaylist.ownerClass;
                                    // The four arrays go to addTracks in this order, and build
                                    // produces the new playlist.
                                    newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // Checked again after building, so a cancel that arrives during addTracks
                    // throws the built playlist away.
                    if (cancelled || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        // EXPANDED is set before any save; when shouldSave is true the status then
                        // moves on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service gets the expanded playlist, as listeners do.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            // notify listeners
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(PlaylistResponse.PLAYLIST_EXPANDED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                        // The save runs on the same worker thread after the broadcast, so
                        // listeners get PLAYLIST_EXPANDED before PLAYLIST_SAVED.
                        if (shouldSave) {
                            // write the playlist to its file
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Reached when newPlaylist is null without a cancel, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PlaylistAction.SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (PlaylistAction.CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the status becomes FRESH; otherwise it returns null with the
     * status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING after a cancelled read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // Sampled before the read, so a slow read does not add to the file's measured age.
                long currentDateTime = System.currentTimeMillis();
                playlistFile.read(this, filename);
                // A cancelled read sets no new status, so status stays LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long dateTimeSaved = playlistFile.timestamp;
                    long ageMillis = currentDateTime - dateTimeSaved;
                    // maxAgeMillis of 0 or less accepts any age. Example: saved 2 hours ago gives
                    // ageMillis 7,200,000, within 86,400,000, so FRESH; a timestamp later than now
                    // gives a negative age and so STALE.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        // file exists and is within the max age, so return the playlist object created from it
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        // file exists, but is too stale
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                // unable to load from file
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to the error
     * report at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onDestroy can see it; the SAVING status keeps
            // onDestroy from cancelling this write.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) return;
            try {
                // write the playlist object to the file
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // notify listeners
                Intent responseIntent = new Intent();
                responseIntent.setAction(PlaylistResponse.PLAYLIST_SAVED);
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                responseIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(responseIntent);
                // Returning here keeps a successful save from also reaching the error report
                // below.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached on bad arguments or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so getStatus from another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // save the new status in the object's field and in its preferences
        this.status = status;
        // Other components have no reference to the service instance, so they read the status from
        // this private preferences file.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN until a status has been stored. The stored strings come only from
     * PlaylistStatus.name(), so valueOf can parse them back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the stored status, so they work without the service running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Passing 0 as the maximum age means a saved file of any age is loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(PlaylistAction.LOAD, null, context, Audio41105_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * The status name lets receivers tell which operation failed and why; the filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PlaylistResponse.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Action strings are this prefix plus "action.", and broadcast actions this prefix plus
     * "broadcast.".
     */
    final static String ACTION_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio41105.PlaylistManager.";
	/**
	 * Request actions for intents sent to this service.
	 */
	final class PlaylistAction {
		public final static String LOAD = ACTION_PREFIX + "action.LOAD";
		public final static String EXPAND = ACTION_PREFIX + "action.EXPAND";
		public final static String SAVE = ACTION_PREFIX + "action.SAVE";
		public final static String CANCEL = ACTION_PREFIX + "action.CANCEL";
	}
	/**
	 * Actions of the local broadcasts this service sends back.
	 */
	final class PlaylistResponse {
		public final static String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
		public final static String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		public final static String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
		public final static String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
		public final static String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	}
	/**
	 * Extra keys shared by request intents and response broadcasts.
	 */
	final static String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
	final static String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Name of the preferences file holding the status under the key PREFS_STATUS.
	 */
	final static String PREFS_NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio41105.PlaylistManager";
	final static String PREFS_STATUS = "STATUS";

    /**
     * Public access to the prefix that the action and broadcast strings share.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
