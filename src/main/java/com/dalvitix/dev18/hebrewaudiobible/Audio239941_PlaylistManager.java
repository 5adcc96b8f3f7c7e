/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in a static field, and reports each outcome through local
 * broadcasts. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can query progress through the static helpers even when
 * the service is not running. Cancellation arrives through onStartCommand on the main thread and
 * sets flags that the worker checks before and after its work. EXPAND and SAVE act on the current
 * playlist, so a LOAD or a call to setCurrentPlaylist must come first.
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

public class Audio239941_PlaylistManager extends IntentService {

    /**
     * Shared by the four action names below and returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX
            = "com.dalvitix.dev18.hebrewaudiobible.Audio239941.PlaylistManager.";

    /**
     * Name of the preferences file where setStatus stores the status under the key "STATUS".
     */
    private static final String PREFS_NAME
            = "com.dalvitix.dev18.hebrewaudiobible.Audio239941.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Request extras: the file to read or write, the freshness limit, the four string-array
     * resource ids for EXPAND, and whether to save after expanding.
     */
    private static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX
            = "com.dalvitix.dev18.hebrewaudiobible.Audio239941.PlaylistManager.broadcast.";
    private static final String BROADCTST_PLAYLIST_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCTST_PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCTST_PLAYLIST_EXPANDED
            = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCTST_PLAYLIST_SAVED
            = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCTST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Outgoing broadcast extras: EXTRA_STATUS carries a PlaylistStatus name and EXTRA_PLAYLIST_ID
     * carries a playlist id.
     */
    private static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms, used only when a LOAD intent has no max-age extra.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 60L * 60L * 24L * 1000L; //One day

    /**
     * Static, so it outlives each service instance; EXPAND and SAVE read it, and successful LOAD
     * and EXPAND requests replace it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a cancel arrives, every LOAD or EXPAND handled later by this
     * same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Held in fields so onStartCommand and onDestroy, on the main thread, can flag a worker that
     * is still running; each load or save replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio239941_PlaylistManager() {
        super("Audio239941_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent call that broadcasts.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing during SAVING is left alone so that a save already in progress
        // can finish; any other active read or write is flagged as cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel can reach the loader
        // or expander while the worker is busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, but its onHandleIntent branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; intents from createLoadIntent
                // always carry 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        PLAYLIST_MAX_AGE_MILLISECS);
                // A null filename produces an error broadcast with no filename extra, because
                // broadcastError omits null values.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist;
                // loadPlaylist leaves the status as FRESH, STALE, NOT_FOUND or ERROR_LOADING
                // depending on what it found.
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancelled loader is reported as cancelled, just like an explicit cancel.
                if (cancelled
                        || ((loader != null) && loader.isCancelled())
                        || (expander != null) && expander.isCancelled()
                        ) {
                    // Checked before the playlist, so a playlist that loaded fully is still
                    // discarded if a cancel arrived. The expander may be left over from an earlier
                    // EXPAND in this instance, so a cancelled earlier expansion also marks this
                    // load as cancelled.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCTST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before AudioService is notified, so getCurrentPlaylist already
                        // returns the new playlist during that call; the status remains FRESH.
                        currentPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    Intent broadcastIntent = new Intent();
                    // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell an old file from a missing or
                    // unreadable one.
                    broadcastIntent.setAction(BROADCTST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a change to the static field during expansion does not
                // affect this request.
                Playlist srcPlaylist = currentPlaylist;
                if (srcPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = srcPlaylist.id;
                // All four ids default to 0, which names no resource, so callers must supply every
                // array.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // With a null filename and the save flag set, savePlaylist later rejects the
                // filename and reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist playlist = null;
                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the work entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylist.id);
                    return;
                }
                else if (srcPlaylist != null) {
                    Resources resources = Audio239941_PlaylistManager.this.getResources();
                    if (resources != null) {
                        // Assigned to the field before the arrays are read, so a cancel or
                        // onDestroy arriving from this point on can reach it.
                        expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.timestamp);
                        if (expander != null) {
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;

                            files = resources.getStringArray(filesId);
                            titles = resources.getStringArray(titlesId);
                            descriptions = resources.getStringArray(descriptionsId);
                            trackTypes = resources.getStringArray(trackTypesId);

                            // Carry the source playlist's properties over to the expanded one
                            Playlist.PlaylistExpander playlistExpander = expander;
                            // Copied before build() so the expanded playlist carries the source's
                            // description, category, author, artwork and owner class.
                            playlistExpander.description = srcPlaylist.description;
                            playlistExpander.category = srcPlaylist.category;
                            playlistExpander.author = srcPlaylist.author;
                            playlistExpander.artwork = srcPlaylist.artwork;
                            playlistExpander.ownerClass = srcPlaylist.ownerClass;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A second check catches a cancel that arrived during expansion; it uses the id
                // captured before the work started.
                if (cancelled || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (playlist != null) {
                    // AudioService is notified before currentPlaylist is replaced, so during that
                    // call getCurrentPlaylist still returns the source playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCTST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Runs after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED first
                    // and then PLAYLIST_SAVED or ERROR, and the stored status becomes SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                // Set even when there is nothing to save; savePlaylist then replaces it with
                // ERROR_SAVING if the playlist is null or the filename is missing.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the file and returns a playlist only if the read neither failed nor was cancelled and
     * the file passes the age check; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the
                // file's age.
                long timestamp = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.hasFailed() && !loader.isCancelled()) {
                    // Example: with a max age of 86,400,000 and a file stamped 100,000,000 ms
                    // before the read began, the offset exceeds the limit and the result is STALE
                    // with a null playlist. A negative offset, meaning a stamp in the future, is
                    // also STALE, and a max age of 0 or less skips the check.
                    long timeOffset = timestamp - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (timeOffset < 0 || timeOffset > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed()) {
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
     * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED; a null playlist, an
     * empty or null filename, or an IOException leads to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field while status is SAVING, so onDestroy leaves this write
            // uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(Audio239941_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCTST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returns early to skip the error path below, which runs for invalid input and for
                // write failures alike.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after this one sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status has ever been stored. Because the value persists after the
     * service stops, a status left as LOADING by a stopped service still reads as LOADING. valueOf
     * throws IllegalArgumentException for any stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work from
     * any component without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, so a load started from this intent
     * never reports STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio239941_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //Bypass max age.
        return intent;
    }

    /**
     * Includes the current status name, so receivers can tell error kinds apart, for example
     * CANCELLED_LOADING from ERROR_SAVING; the filename and id extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCTST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the prefix shared by the LOAD, EXPAND, SAVE and CANCEL action names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
