/*
 * A background service that runs playlist work one intent at a time on a single worker thread.
 * LOAD reads a stored playlist file and checks its age, EXPAND builds a new playlist from four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in a field and in shared preferences, so other components can read progress
 * through getStatus, and it reports results through local broadcasts whose action strings share
 * one prefix. A successful LOAD or EXPAND stores its result in a static field, and later EXPAND
 * and SAVE intents read from that field. CANCEL is handled in onStartCommand on the main thread,
 * and the worker sees it through volatile flags and the state of the loader and expander.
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
 * Single-threaded IntentService.
 *
 * The purpose of this is to provide a helper for handling all things Playlist on a single, reliable thread.
 */
public class Audio239904_PlaylistManager extends IntentService {

    //Ensures there are no multi-threaded problems
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus. broadcastError and the NOT_LOADED broadcast read
     * it, so their EXTRA_STATUS reports the most recent step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by a new loader on each load and each save. It is published here so that
     * onStartCommand and onDestroy, on the main thread, can mark it cancelled while the worker
     * uses it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Created anew for each EXPAND that gets past the cancel check. The LOAD cancel check also
     * reads it, so it still holds the expander from the latest expand.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * Static, so it outlives any one service instance. It is set by a successful LOAD or EXPAND
     * and by setPlaylist. EXPAND uses it as its source and SAVE writes it.
     */
    private static Playlist currentPlaylist;

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will work on.
     */
    static void setPlaylist(Playlist value){
        currentPlaylist = value;
    }

    static Playlist getPlaylist(){
        return currentPlaylist;
    }

    /**
     * Assigned in onCreate, so every send path depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    public Audio239904_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio239904_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = true;
        //Set up a reference to the local broadcaster for the app.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        // Reads only the static flag that onCreate sets and onDestroy clears. The context argument
        // is not consulted.
        return active;
    }

    @Override
    public void onDestroy() {
        // A read or write in progress is marked cancelled unless the status is SAVING. This lets a
        // save that is under way run on.
        if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) playlistBuilder.cancel();
        active = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while onHandleIntent is busy, so a CANCEL
        // takes effect at once instead of waiting in the queue.
        if(intent != null) {
            final String action = intent.getAction();
            //ACTION_CANCEL is called as a way of forcefully clearing out all instructions to the playlistStore
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class resets this flag. Any LOAD or EXPAND this instance handles
                // after a CANCEL is therefore reported as cancelled.
                cancelled = true;
                if(playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if(playlistBuilder != null) playlistBuilder.cancel();
                stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, CANCEL included, so CANCEL
        // reaches the no-op branch there as well.
        return super.onStartCommand(intent, flags, startId);
    }

    /** If this app's process is killed, after the Service is restarted - it'll hit a null intent (ie. don't do anything on null)
     * Note: onStartCommand() gets called first, then onHandleIntent() so the cancellation is communicated earlier
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent. createLoadIntent always sets 0,
                // which handleLoadPlaylist treats as never stale.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // An empty name sends an error that carries the empty filename. A null name sends
                // one with no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = handleLoadPlaylist(filename, maxAgeMillisecs);
                    // Checks three cancel sources after the read. If any is set, even a playlist
                    // that was read successfully is dropped and reported as CANCELLED_LOADING.
                    if(!cancelled && !(playlistStore != null && playlistStore.isCancelled()) && !(playlistBuilder != null && playlistBuilder.isCancelled())) {
                        if (playlist != null) {
                            // AudioService is told before the broadcast goes out and before the
                            // static field is replaced.
                            AudioService.onPlaylistLoaded(playlist);
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored so that a later EXPAND or SAVE works on this playlist.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        } else {
                            // A null playlist without cancellation means handleLoadPlaylist left
                            // STALE, NOT_FOUND or ERROR_LOADING in status.
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries STALE, NOT_FOUND or ERROR_LOADING. A load that failed
                            // without throwing also carries ERROR_LOADING.
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            //EXPAND builds the playlist from string-array resources, broadcasts it, then optionally saves it
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field so that the whole expand uses one source,
                // even if setPlaylist is called meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // All four resource ids default to 0 when missing. Callers must supply them,
                    // because 0 is not a valid resource id and getStringArray throws for it.
                    final int tagFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int tagTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int tagDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int tagTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Both a true flag and a non-empty name are needed here. A null name passes
                    // this check, but savePlaylist rejects it: with the flag true and no filename,
                    // the result is an ERROR_SAVING broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    //PART 1 : Create the playlist.
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    } else {
                        final Resources rhs = this.getResources();
                        if (rhs != null) {
                            // The expander takes the source's id and timestamp, so the expanded
                            // playlist keeps the source's identity.
                            playlistBuilder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.timestamp);
                            if (playlistBuilder != null) {
                                final String[] tagFiles = rhs.getStringArray(tagFilesResId);
                                final String[] tagTitles = rhs.getStringArray(tagTitlesResId);
                                final String[] tagDescriptions = rhs.getStringArray(tagDescriptionsResId);
                                final String[] tagTrackTypes = rhs.getStringArray(tagTrackTypesResId);

                                // Copies the source playlist's settings onto the expander before
                                // the tracks are added.
                                playlistBuilder.filesPerForwardButtonPress = sourcePlaylist.filesPerForwardButtonPress;
                                playlistBuilder.systemDirectoriesForTracks = sourcePlaylist.systemDirectoriesForTracks;
                                playlistBuilder.userDirectoryForTracks = sourcePlaylist.userDirectoryForTracks;
                                playlistBuilder.externalStorageDirectoryName = sourcePlaylist.externalStorageDirectoryName;
                                playlistBuilder.ownerClass = sourcePlaylist.ownerClass;

                                // The four arrays are passed together in one call, and build()
                                // produces the expanded playlist.
                                playlist = playlistBuilder.addTracks(tagFiles, tagTitles, tagDescriptions, tagTrackTypes).build();
                            }
                        }
                    }

                    // Check for cancellation
                    if (!cancelled && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        // If it wasn't cancelled, and playlist is not null, then it succeeded.
                        if (playlist != null) {
                            // Status becomes EXPANDED before AudioService is notified and before
                            // any save, which switches it to SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            //PART 2 : Broadcast
                            if (playlist != null) {
                                final Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the source in the static field,
                                // so a later SAVE writes the expanded one.
                                currentPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(resultIntent);
                            }
                            // The expanded broadcast is sent before the save. Receivers may
                            // therefore see EXPANDED and then a separate SAVED or ERROR broadcast.
                            if (saveAfterExpanding) {
                                //PART 3 : Save
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // Build returned null without cancellation, so the error carries the
                            // source playlist's id but no filename.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        // Cancellation before or during the build. The error carries the source
                        // id.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Writes whatever playlist the static field holds. The SAVING status also keeps
                // onDestroy from cancelling the write.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                //onStartCommand intercepts the CANCEL because it won't be called while the Service (ie. onHandleIntent) is busy
            }
        }
    }

    /**
     * Reads the file and classifies it as FRESH, STALE, NOT_FOUND or ERROR_LOADING. It returns a
     * playlist only when the result is FRESH, and null otherwise.
     */
    private Playlist handleLoadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new loader per load, published in the field so that cancel paths can reach it during
        // read().
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the computed
                // age.
                final long nowMillisecs = System.currentTimeMillis();
                playlistStore.read(this, filename);
                // A plain cancellation leaves status at LOADING, and the caller's cancel check
                // then reports it.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    //cancelled/errored
                    if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // For example, now = 1,000,000 and a timestamp of 900,000 give an age of
                    // 100,000. Against a one-day maximum of 86,400,000, that is fresh.
                    long millisecsSinceLastModified = nowMillisecs - playlistStore.timestamp;
                    // A negative age, meaning a timestamp later than now, also counts as stale
                    // when a positive maximum is set.
                    if (maxAgeMillisecs > 0 && (millisecsSinceLastModified < 0 || millisecsSinceLastModified > maxAgeMillisecs)) {
                        //STALE
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        //FRESH (a max age of zero or less never expires)
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                //NOT_FOUND
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any IOException other than a missing file is printed and reported as a load
                // error.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist and broadcasts SAVED. A null playlist, a null or empty filename, or an
     * IOException falls through to an ERROR_SAVING broadcast.
     */
    private void savePlaylist(Playlist thisPlaylist, String filename) {
        if(thisPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to write it and is published in the field like a read
            // loader.
            playlistStore = new Playlist.PlaylistLoader(thisPlaylist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                //PART 5 : Broadcast that it's been saved
                final Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(resultIntent);
                // Returning here skips the error path below, which every failure reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both when the inputs are rejected and after a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** Stores the status in memory and in the shared preferences */
    private void setStatus(PlaylistStatus value) {
        // The field is set first, so broadcasts sent right after this call read the new value.
        status = value;
        // commit() writes synchronously, so getStatus called from other components sees the new
        // value as soon as this returns.
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, value.name());
                // commit() writes synchronously, so getStatus called from other components sees
                // the new value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /** Whether the playlist is currently being expanded by the PlaylistManager */
    static boolean isExpanding(ContextWrapper ctx){
        // True only while an expand is in progress, that is, between EXPANDING and the next
        // status.
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /** Whether or not the playlist is currently being loaded by the PlaylistManager, or, expanded */
    static boolean isLoadingOrExpanding(ContextWrapper ctx){
        PlaylistStatus status = getStatus(ctx);
        // A load that was cancelled stays at LOADING in preferences until the handler writes
        // CANCELLED_LOADING.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Whether or not the playlist is currently being saved by the PlaylistManager, or, expanded */
    static boolean isSavingOrExpanding(ContextWrapper ctx){
        PlaylistStatus status = getStatus(ctx);
        // During an expand that saves, this stays true throughout, as the status goes from
        // EXPANDING to EXPANDED and then to SAVING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //------------------ Intent Action Methods --------------------------//

    /** Create a key value pair to load a playlist */
    static Intent createLoadIntent(Context ctx, String fileName) {
        // An explicit component intent, so only this service receives it. The action sends it down
        // the LOAD branch.
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio239904_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        //EXTRA_PLAYLIST_ID is created when it's been loaded
        return intent;
    }

    /** Broadcast an error message (eg. the resource file is missing)  */
    private void broadcastError(String filename, String expandId){
        // The status comes from the field, so the error reports whichever step was set last.
        // Filename and id are added only when they are not null.
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) resultIntent.putExtra(EXTRA_FILENAME, filename);
        if(expandId != null) resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandId);
        broadcaster.sendBroadcast(resultIntent);
    }

    /**
     * PREFIX for Actions and Broadcasts
     */
    public static String getActionPrefix() {
        // Every action and broadcast string is built from this prefix, so receivers must register
        // for the full prefixed names.
        return "com.dalvitix.dev18.hebrewaudiobible.Audio239904.PlaylistManager.";
    }

    /** One day */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * All status reads and writes use this preferences file, opened in private mode.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio239904.PlaylistManager";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Extra keys use their own fixed prefix, separate from the action prefix. Senders and
     * receivers must use these exact constants.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";

    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /** Playlist Expander input */
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    /** Playlist Expander input */
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    /** Playlist Expander input */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Playlist Expander input */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Playlist Expander input (optional) - Whether the playlist will be saved after it's created */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * The key under which setStatus stores the status name, and the one getStatus checks with
     * contains().
     */
    private static final String PREF_STATUS = "STATUS";

}
