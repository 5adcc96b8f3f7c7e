/*
 * Runs playlist loading, expanding and saving as queued work on an IntentService worker thread. It
 * reports each outcome through local broadcasts and mirrors its progress as a status name in
 * shared preferences. A load reads a file through Playlist.PlaylistLoader, checks its age and
 * stores the result in the static currentPlaylist, telling AudioService. An expand builds a new
 * playlist from currentPlaylist plus tracks from four string-array resources through
 * Playlist.PlaylistExpander, and may then save it. A cancel request is handled at once on the main
 * thread by setting flags that the worker checks after its long steps.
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

public class Audio239935_PlaylistManager extends IntentService {
    /**
     * Intent actions dispatched in onHandleIntent; ACTION_CANCEL is instead acted on in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager.action.CANCEL";

    /**
     * Results are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix
     * matches only the latter.
     */
    private static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is persisted here so other components can query it through readStatus without a
     * reference to the service.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent assigns and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set by ACTION_CANCEL on the main thread; the worker reads it after loading and before and
     * after expanding.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the status that setStatus also writes to preferences; broadcastError reads
     * it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;

    /**
     * Static so it outlives a service instance and is reachable from the static accessors; load
     * and expand write it, expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Audio239935_PlaylistManager() {
        super("Audio239935_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio239935_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A maxAge of 0 makes loadPlaylist accept the stored data however old it is, unlike the
     * 24-hour default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio239935_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs;
        // the service lifecycle calls onCreate first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if loading/expanding, stop now!
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the work it is meant to stop.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The cancel intent is still passed to super and queued; onHandleIntent matches no
                // branch for it and does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, so a save queued after a load
        // sees the playlist that load stored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maxAge is 1000 × 60 × 60 × 24 = 86,400,000 ms when the intent carries no
                // value.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L);   // 24 hours

                Playlist playlist = null;
                // A null or empty filename ends the load with ERROR_LOADING and an error broadcast
                // carrying that filename.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    // bail, if cancelled
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // The expander field may still hold the one from an earlier expand on this
                        // instance, so its cancelled state also ends this load.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // A null playlist that was not cancelled leaves the status loadPlaylist set, such
                // as STALE, NOT_FOUND or ERROR_LOADING, and that name goes out with the NOT_LOADED
                // broadcast.
                if (playlist != null) {
                    // Broadcast, to tell interested entities that the playlist has been loaded
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before AudioService and receivers are told,
                        // so getCurrentPlaylist already returns the new playlist when they react.
                        currentPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy keeps the source fixed even if setCurrentPlaylist replaces the
                // static field during expansion.
                Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlistToExpand != null) {
                    String lastPlaylistId = playlistToExpand.id;

                    // All four resource ids must be supplied: the default 0 is not a valid id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is true; savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // skip expanding, if cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);

                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source playlist's id and timestamp, and
                            // its ownerClass is copied below.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.timestamp);
                            if (playlistExpander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.ownerClass = playlistToExpand.ownerClass;

                                // expand the playlist
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // bail, if cancelled
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // lastPlaylistId is reported because expandedPlaylist may be null at this
                        // point.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylistId);

                        return;
                    }

                    if (expandedPlaylist != null) {
                        // we're done expanding!
                        setStatus(PlaylistStatus.EXPANDED);

                        // notify service, if necessary
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // now save playlist, if requested
                        if (saveAfterExpanding) {
                            // Saving follows the EXPANDED broadcast, moving the status on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, lastPlaylistId);
                    }
                } else {
                    // Reached when no playlist has been loaded or set yet.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    // just get out
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist is current, savePlaylist reports ERROR_SAVING with this filename.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns null when loading is cancelled, fails, finds stale data, finds no file or hits an
     * IOException; the status tells which. On a cancel without an exception, the status stays
     * LOADING; a failure without an exception gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)  {
        Playlist newPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before reading, so reading time does not add to the age.
                long now = System.currentTimeMillis();

                // go ahead and load the playlist
                playlistLoader.read(this, filename);

                // only go on, if neither cancelled nor failed
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // if we get here, the playlist should be loaded
                    long age = now - playlistLoader.timestamp;
                    // With maxAge 86,400,000 and a timestamp one hour old, age is 3,600,000 and
                    // the data is FRESH; a timestamp later than now gives a negative age and
                    // STALE; maxAge 0 accepts any age.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) { // only proceed if data is fresh
                        newPlaylist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is an IOException, so it must be caught first to report
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Replaces playlistLoader with one wrapping the given playlist. Success broadcasts
     * PLAYLIST_SAVED and returns early; a null playlist, a null or empty filename or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader == null) {
                    return;
                }
                try {
                    playlistLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // we're done saving :)
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the calling thread, so readStatus from another component sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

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
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a string
     * that is not a PlaylistStatus name; in this class only setStatus writes the key, using
     * name().
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the persisted status, so they reflect the last setStatus call even from
     * outside the service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The current status tells receivers whether this was a cancel or a failure; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Matches the action and broadcast strings above, so receivers can filter on it.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager.";
    }
}
