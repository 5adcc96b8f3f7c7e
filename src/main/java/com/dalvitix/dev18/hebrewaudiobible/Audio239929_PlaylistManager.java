/*
 * An IntentService that loads, expands and saves playlists on its one worker thread, keeps the
 * latest result in the static currentPlaylist, and reports each outcome by local broadcast.
 * onHandleIntent dispatches on the action. LOAD reads a file through PlaylistLoader and checks its
 * age, EXPAND builds a longer playlist from currentPlaylist plus four string-array resources, and
 * SAVE writes currentPlaylist to a file. These three actions record a PlaylistStatus in a field
 * and in private SharedPreferences, so other components can poll progress through the static
 * getStatus helpers. Cancellation arrives through onStartCommand on the main thread, which flags
 * the shared volatile state that the worker checks after its long calls.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio239929_PlaylistManager extends IntentService {

    /**
     * Intents started against this service carry one of these actions; ACTION_CANCEL is acted on
     * in onStartCommand, as soon as it arrives, instead of waiting in the queue behind running
     * work.
     */
    private static final String ACTION_LOAD = "com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.action.CANCEL";

    /**
     * Outcome actions, sent through LocalBroadcastManager, so only receivers registered in this
     * process see them; getActionPrefix matches these and the ACTION strings.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
     * match them.
     */
    private static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance; EXPAND reads it as its source, LOAD and EXPAND
     * replace it on success, and SAVE writes it out.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the last setStatus call; onDestroy reads it to spare a save in progress, and
     * broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
     * while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * same instance is reported as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast below can
     * rely on it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    /**
     * Lets other code seed the playlist that a later EXPAND or SAVE works from.
     */
    static void setCurrentPlaylist(Playlist playlist)    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The name given to super becomes the name of the IntentService worker thread.
     */
    public Audio239929_PlaylistManager() {
        super("Audio239929_PlaylistManager");
    }

    /**
     * The active flag and the broadcaster are set up before the first intent is delivered to
     * onHandleIntent.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        active = true;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        return active;
    }

    /**
     * While status is SAVING, a loader that is writing is left alone; in any other state, a
     * reading or writing loader is marked cancelled. A pending or running expander is always
     * cancelled. The active flag is cleared before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        active = false;
        super.onDestroy();
    }

    /**
     * Runs on the main thread for every start request, while onHandleIntent may be busy on the
     * worker thread. That is why CANCEL is handled here. super is still called, so the CANCEL
     * intent is also queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Intents are handled one at a time on the single worker thread, so LOAD, EXPAND and SAVE
     * never overlap one another.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always passes 0,
                // which loadPlaylist treats as no age limit.
                final long maxStalenessInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // load playlist
                Playlist playlist = null;

                // A null or empty filename ends as ERROR_LOADING without touching the loader; a
                // null filename is left out of the error broadcast.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistFilename, null);
                } else {
                    playlist = loadPlaylist(playlistFilename, maxStalenessInMillis);
                    // This check must come before the null test below. On cancel, loadPlaylist
                    // returns null without changing the status, which would otherwise be broadcast
                    // as NOT_LOADED with status LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(playlistFilename, null);
                        return;
                    }
                    if (playlist != null) {
                        currentPlaylist = playlist;
                    } else {
                        // The status sent is whatever loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(EXTRA_STATUS, status.name());
                        bcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcaster.sendBroadcast(bcastIntent);
                        return;
                    }
                }

                // successfully loaded the playlist
                if (playlist != null) {
                    // AudioService receives the playlist before the LOADED broadcast, which
                    // carries both the filename and the new playlist id.
                    AudioService.onPlaylistLoaded(playlist);
                    final Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    bcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(bcastIntent);
                    return;
                }
                // Reached only from the empty-filename branch, whose error has already been
                // broadcast.
                return;

            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken as a snapshot, so a setCurrentPlaylist call from another thread cannot
                // change the source partway through the expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                String sourcePlaylistId = sourcePlaylist.id;

                Playlist expanded = null;

                // All four IDs are needed. A missing extra yields 0, and getStringArray throws
                // Resources.NotFoundException for it, which nothing here catches.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test if the flag is set; savePlaylist then ends in
                // ERROR_SAVING instead of skipping the save.
                final boolean shouldSave = !"".equals(expandedPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander takes the source's id and timestamp, and the metadata
                        // copied below, so the expanded playlist describes the same collection
                        // with the added tracks.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.timestamp);
                        if (expander != null) {
                            final String[] filenamesComma = res.getStringArray(filesResourceId);
                            final String[] titles = res.getStringArray(titlesResourceId);
                            final String[] descriptionsComma = res.getStringArray(descrsResourceId);
                            final String[] trackTypesComma = res.getStringArray(typesResourceId);
                            expander.author = sourcePlaylist.author;
                            expander.artwork = sourcePlaylist.artwork;
                            expander.description = sourcePlaylist.description;
                            expander.language = sourcePlaylist.language;
                            expander.ownerClass = sourcePlaylist.ownerClass;
                            expanded = expander.addTracks(filenamesComma, titles, descriptionsComma, trackTypesComma).build();

                        }
                    }
                }

                // The expander's own cancel flag is also checked, because onStartCommand may
                // cancel it while build() is running.
                if (cancelled || (expander != null && expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, sourcePlaylistId);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The service is handed the expanded playlist, before currentPlaylist is
                    // switched to it.
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist switches to the expanded list, so a following SAVE or
                        // EXPAND works from it.
                        currentPlaylist = expanded;
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(bcastIntent);
                    }

                    // save this expanded playlist if requested
                    if (shouldSave) {
                        // The save runs within the same intent, after the EXPANDED broadcast,
                        // moving status on from EXPANDED to SAVED or ERROR_SAVING.
                        savePlaylist(expanded, expandedPlaylistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, sourcePlaylistId);
                }

                return;
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist, or a missing or empty
                // filename, ends as ERROR_SAVING with an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancel, loader failure, missing file, I/O error or staleness. Status records
     * all but the cancel; on cancel it is unchanged and the loader state is left for the caller.
     */
    private Playlist loadPlaylist(String encodedFilename, long maxStalenessInMillis){
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Captured before the read, so time spent reading is not counted toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.read(this, encodedFilename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;    // Caller checks the loader state
                }
                // Example: with a one-day limit of 86,400,000 ms and a file stamped two hours ago,
                // the age is 7,200,000, which is within the limit, so the playlist is FRESH. A
                // timestamp in the future gives a negative age, which is STALE unless the limit is
                // 0 or less.
                long ageOfPlaylist = now - loader.timestamp;
                if (maxStalenessInMillis <= 0
                        || (ageOfPlaylist >= 0 && ageOfPlaylist <= maxStalenessInMillis)) {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the loader field with one built around the playlist, so a cancel or onDestroy
     * arriving during the write sees this writer. Success broadcasts SAVED and returns early;
     * every other path falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist expanded, String playlistFilename){
        if (expanded != null) {
            if (playlistFilename != null && !"".equals(playlistFilename)) {
                setStatus(PlaylistStatus.SAVING);

                loader = new Playlist.PlaylistLoader(expanded);
                if (loader == null) return;
                try {
                    loader.write(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcaster.sendBroadcast(bcastIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(playlistFilename, null);
    }

    /**
     * The status is also persisted with commit so other components can read it through getStatus
     * without a reference to this service. Commit writes synchronously on the worker thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // The preference file name and the "STATUS" key must match those read in getStatus.
        final SharedPreferences pref = getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. The stored value outlives the service, so it
     * reflects the last setStatus call even after the service is gone. valueOf throws
     * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other helpers, this reads persisted status, so a reader may see a value one step
     * behind the worker thread.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent for this service; the zero age limit makes loadPlaylist accept the
     * file however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent bcastIntent = new Intent(ACTION_LOAD, null, context, Audio239929_PlaylistManager.class);
        bcastIntent.putExtra(EXTRA_FILENAME, filename);
        bcastIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return bcastIntent;
    }

    /**
     * EXTRA_STATUS is read from the field at call time, so callers set the error status first;
     * null filename or id extras are left out.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bcastIntent);
    }
    
    /**
     * Matches the ACTION and BROADCAST strings but not the EXTRA keys, which lack the Audio239929
     * segment.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.";
    }
}
