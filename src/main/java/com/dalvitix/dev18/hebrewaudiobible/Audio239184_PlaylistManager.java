/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, which handles
 * LOAD, EXPAND and SAVE intents one at a time in arrival order. CANCEL is acted on earlier, in
 * onStartCommand on the calling thread: it sets a flag and cancels the current loader or expander
 * while queued work is still pending. Results reach the rest of the app in three ways: the static
 * current playlist, AudioService callbacks, and local broadcasts that carry filename, playlist id
 * or status extras. Each status change is also committed to private SharedPreferences, so the
 * static query helpers work from any context without a service instance.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audio239184_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, while the extras use their own,
     * shorter prefix, so extra keys never start with this value.
     */
    public static String getActionPrefix() { return "com.dalvitix.dev18.hebrewaudiobible.Audio239184.PlaylistManager.";}
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Outcome broadcasts, sent through the local broadcast manager; the error broadcast is used
     * for every cancelled or failed load, expand or save and always carries EXTRA_STATUS.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";


    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the calling thread and read on the worker thread, hence
     * volatile; it is never reset, so once set, every later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save; onDestroy and CANCEL change its state from another
     * thread, so the field is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * getPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The last value passed to setStatus; broadcasts report this in-memory copy, while the static
     * helpers read the persisted one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaces the playlist that later EXPAND and SAVE intents work on.
     */
    static void setPlaylist(Playlist playlist) {
        Audio239184_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getPlaylist() { return Audio239184_PlaylistManager.currentPlaylist; }


    public Audio239184_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio239184_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than at field initialisation because a Context is needed; every
        // broadcast below goes through it and stays inside the app process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // if loader/expander is working, stop
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            // The loader is marked cancelled only while it is reading or writing, and only when
            // the recorded status is not SAVING, so a save that is still in progress is left to
            // finish.
            if (this.loader.isReading() || this.loader.isWriting()) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so CANCEL takes effect at once instead of waiting
        // behind queued loads or expands.
        if (intent != null) {        
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The base class still queues every intent, CANCEL included; CANCEL then reaches the empty
        // branch at the end of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, i.e. 24 hours; createLoadIntent
                // passes 0 instead, which turns off the staleness check.
                final long maxAgeMillisecs = intent.getLongExtra(Audio239184_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load finishes and wins over any result, so
                    // a playlist loaded meanwhile is discarded; an expander cancelled during an
                    // earlier expand in this instance also counts.
                    if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // AudioService is told first; the static playlist is replaced and the
                            // broadcast sent only afterwards.
                            AudioService.onPlaylistLoaded(playlist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so receivers calling
                            // getPlaylist see the new playlist.
                            Audio239184_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio239184_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // The playlist is null but nothing was cancelled, so the status extra lets
                        // receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Audio239184_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(Audio239184_PlaylistManager.EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expanding always starts from the static playlist, so a LOAD or setPlaylist must
                // come first; if none is set, the error broadcast carries neither filename nor id.
                final Playlist playlist = Audio239184_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All four ids must be supplied: the default 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving; a null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // This check runs before any expander is created, so a CANCEL that arrived
                    // earlier skips the work and returns early.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the source playlist's id and timestamp, and
                            // the lines below copy its storage directory, category, version, track
                            // directories and owner class, so the built playlist keeps those
                            // settings.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descs = resources.getStringArray(descsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.externalStorageDirectoryName = playlist.externalStorageDirectoryName;
                                this.expander.category = playlist.category;
                                this.expander.version = playlist.version;
                                this.expander.systemDirectoriesForTracks = playlist.systemDirectoriesForTracks;
                                this.expander.ownerClass = playlist.ownerClass;
                                // The four arrays are passed together as track files, titles,
                                // descriptions and track types.
                                expandedPlaylist = this.expander.addTracks(files, titles, descs, trackTypes).build();
                            }
                        }
                    }
                    // As with loading, a cancellation seen after the work finishes wins over a
                    // built playlist.
                    if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // The order matches the load path: AudioService first, then the static
                        // playlist is replaced, then the broadcast goes out.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio239184_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(Audio239184_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread right after the expanded
                        // broadcast and sends its own SAVED or error broadcast; the status moves
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist holds at this moment; a null playlist or a
                // null or empty filename ends in ERROR_SAVING.
                this.savePlaylist(Audio239184_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio239184_PlaylistManager.EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action)) {
                // previously handled, do nothing here
            }
        }
    }

    /**
     * Returns a playlist only when the read completed without cancellation or failure and the data
     * is fresh; in every other case it returns null and leaves the reason in status (a cancelled
     * read leaves it at LOADING).
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                final long loadStart = System.currentTimeMillis();
                this.loader.read(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()){
                    long age = loadStart - this.loader.timestamp;
                    // Age is measured from when reading began. With the 24 hour default and a file
                    // stamped two days earlier, age is 172800000 > 86400000, so the result is
                    // STALE and null; a stamp in the future gives a negative age, also STALE; a
                    // limit of 0 accepts any age.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = this.loader.createPlaylist((ContextWrapper)this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to tell a missing file apart from a failed read.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The playlist is wrapped in a new loader that does the writing; it replaces the loader field,
     * so CANCEL can target it, while onDestroy leaves it alone because status is SAVING. The saved
     * broadcast is sent only after write returns without an IOException; any other outcome sends
     * one error broadcast with the filename, which may be null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    this.loader.write(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio239184_PlaylistManager.EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        else {
            error = true;
        }
        if (error) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;// save in service
        // commit writes synchronously, so getStatus on any thread sees the new value as soon as
        // this returns; the file name and key must match those in getStatus.
        SharedPreferences prefs = this.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239184.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever recorded; the stored value persists after the service
     * stops, so it names the last recorded step, not whether work is still running.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239184.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // True only while the last recorded status is exactly EXPANDING.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Any finished or error state, such as FRESH, STALE or EXPANDED, makes this false.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // SAVING is recorded both by the SAVE action and by saving after an expand.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        // Builds an explicit intent for this service; the caller still has to start it, and the
        // load it requests skips the staleness check.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio239184_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 max age disables the staleness check
        return loadIntent;
    }

    /**
     * Status is always included, but filename and playlist id are added only when non-null, so
     * receivers must allow for either to be missing.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio239184_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio239184_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
}
