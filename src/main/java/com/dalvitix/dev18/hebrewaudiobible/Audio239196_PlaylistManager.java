/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome to in-app broadcast receivers. LOAD, EXPAND and SAVE requests are handled one at a time
 * in onHandleIntent, while CANCEL is acted on in onStartCommand on the main thread so it can reach
 * work already in progress. The static currentPlaylist carries the result of a load or expansion
 * into later EXPAND and SAVE requests. Each status change goes through setStatus to a volatile
 * field and to shared preferences, so getStatus can read progress without a service instance.
 * Successful loads and expansions are also handed to AudioService.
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

public class Audio239196_PlaylistManager extends IntentService
{
// Public Constants

    private static final String PLAYLIST_MANAGER_PREFIX         = "com.dalvitix.dev18.hebrewaudiobible.Audio239196.PlaylistManager.";

    /**
     * Every ACTION_ and BROADCAST_ name in this class starts with this prefix.
     */
    public static String getActionPrefix() { return PLAYLIST_MANAGER_PREFIX; }

    /**
     * setStatus writes and getStatus reads this preferences file, so both must name the same one
     * for the status to be visible.
     */
    public static final String SHARED_PREFERENCES_NAME      = "com.dalvitix.dev18.hebrewaudiobible.Audio239196.PlaylistManager";

    /**
     * The value is a PlaylistStatus enum name, which getStatus turns back into the enum with
     * valueOf.
     */
    public static final String KEY_STATUS                       = "STATUS";

// Intent Action Constants

    // Incoming Intent Actions

    public static final String ACTION_LOAD                      = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
    /**
     * Expands currentPlaylist using the four string-array resource ids below, and may save
     * afterwards.
     */
    public static final String ACTION_EXPAND                    = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE                      = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
    /**
     * Handled in onStartCommand rather than in the request queue.
     */
    public static final String ACTION_CANCEL                    = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";

    // Outgoing Intent Actions (status & error reporting)

    public static final String BROADCAST_PLAYLIST_NOT_LOADED    = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries the filename that was read and the id of the loaded playlist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED        = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED      = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED         = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Always carries the status name; the filename and playlist id are added only when the caller
     * has them.
     */
    public static final String BROADCAST_ERROR                  = PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";

// Intent Extras

    // Passed In

    public static final String EXTRA_FILENAME                   = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    /**
     * When absent, LOAD uses one day (86,400,000 ms); zero or a negative value turns off the age
     * check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS          = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ignored when EXTRA_FILENAME is an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These four ids name string-array resources whose elements are passed to
     * PlaylistExpander.addTracks in this order: files, titles, descriptions, track types.
     */
    public static final String EXTRA_FILES_RES_ID               = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID              = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID         = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Returned Back

    public static final String EXTRA_PLAYLIST_ID                = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The PlaylistStatus name at the moment of the broadcast.
     */
    public static final String EXTRA_STATUS                     = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";

// Private Fields

    private volatile PlaylistStatus   status                = PlaylistStatus.UNKNOWN;

    /**
     * Created in onCreate, which runs before any request is handled; every broadcast goes through
     * it, so receivers must register with LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;

    private volatile Playlist.PlaylistLoader   playlistLoader;       // (members, so that onStartCommand() and
    private volatile Playlist.PlaylistExpander playlistExpander;     // onDestroy() can cancel running operations)

    /**
     * Only set to true, by a CANCEL request; from then on this instance reports later loads and
     * expansions as cancelled.
     */
    private volatile boolean cancelled                      = false;

// Static Fields

    private static Playlist currentPlaylist                 = null;

// On Created

    public Audio239196_PlaylistManager()
    {
        // The base class uses this name for its worker thread.
        super("Audio239196_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is writing during SAVING is left alone, so the file write is not
        // abandoned; in every other status a reading or writing loader is marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // The expander is cancelled whatever the status, if it is running or pending.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
                playlistExpander.cancel();

        super.onDestroy();
    }

// Service Methods

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the base class queues the intent, so CANCEL takes effect
        // while the worker is busy; the queued CANCEL then does nothing in onHandleIntent.
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;

                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // Stopping the service leads to onDestroy, which makes its own cancellation pass.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename               = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0 here, which turns off the staleness check in
                // loadPlaylist.
                final long   maxAgeInMilliseconds   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename is reported as ERROR_LOADING without touching the
                // file system.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Cancellation is checked after the read returns, because CANCEL can arrive at
                    // any point during it; any one of the three signals counts.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                                      (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        // loadPlaylist returns null for STALE, NOT_FOUND and ERROR_LOADING, and
                        // the NOT_LOADED broadcast's status extra tells which of them occurred.
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                AudioService.onPlaylistLoaded(playlist);
                            // If not cancelled and playlist loaded successfully, broadcast that

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored so that a later EXPAND or SAVE request works on the
                                // playlist just loaded.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else    // couldn't load, so broadcast that
                        {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // A cancelled load is reported through the error broadcast with status
                        // CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // A snapshot of the static field; with nothing loaded the request ends as
                // ERROR_EXPANDING with neither filename nor id.
                Playlist unexpandedPlaylist = currentPlaylist;

                if (unexpandedPlaylist != null)
                {
                    Playlist expandedPlaylist   = null;

                    // Kept for the error broadcasts further down.
                    String   currentID = unexpandedPlaylist.id;

                    // A missing extra gives resource id 0.
                    final int     filesResID          =   intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int     titlesResID         =   intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int     descriptionsResID   =   intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int     trackTypesResID     =   intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String  filename            =   intent.getStringExtra(EXTRA_FILENAME);
                    // Saving requires both the flag and a filename that is not empty; savePlaylist
                    // rejects a null filename as ERROR_SAVING.
                    final boolean saveAfterExpanding  =  !"".equals(filename) &&
                                                          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    String[] filesArray;
                    String[] titlesArray;
                    String[] descriptionsArray;
                    String[] categoryArray;

                    // A CANCEL that came earlier stops the request before any resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    else if (unexpandedPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Assigned to the field before the work starts, so onStartCommand and
                            // onDestroy can cancel it while addTracks or build is running.
                            playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.timestamp);

                            if (playlistExpander != null)
                            {
                                filesArray        = resources.getStringArray(filesResID);
                                titlesArray       = resources.getStringArray(titlesResID);
                                descriptionsArray = resources.getStringArray(descriptionsResID);
                                categoryArray     = resources.getStringArray(trackTypesResID);

                                // The expander receives the source playlist's forward-button step,
                                // track directories and owner class before any tracks are added.
                                playlistExpander.filesPerForwardButtonPress   = unexpandedPlaylist.filesPerForwardButtonPress;
                                playlistExpander.systemDirectoriesForTracks   = unexpandedPlaylist.systemDirectoriesForTracks;
                                playlistExpander.userDirectoryForTracks       = unexpandedPlaylist.userDirectoryForTracks;
                                playlistExpander.externalStorageDirectoryName = unexpandedPlaylist.externalStorageDirectoryName;
                                playlistExpander.ownerClass = unexpandedPlaylist.ownerClass;

                                expandedPlaylist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, categoryArray).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expansion is reported as
                    // cancelled even if build returned a playlist.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentID);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // When saveAfterExpanding is set, the save below replaces EXPANDED with
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // A later SAVE request writes this expanded playlist, not the one that
                            // was loaded.
                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        // Reached when build returned null or getResources gave nothing.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentID);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set before any checks; savePlaylist then replaces it with SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Whatever the last load or expansion left; savePlaylist turns null into
                // ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String filename         = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeds and the file is fresh; otherwise it returns
     * null with status STALE, NOT_FOUND or ERROR_LOADING, and a cancelled read leaves the status
     * at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
    {
        Playlist playlist = null;

    // Load

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before the read, so the age is measured from the start of the
                // load.
                long nowInMilliseconds = System.currentTimeMillis();
                playlistLoader.read(this, filename);

                if (!playlistLoader.isCancelled())
                {
                    if (!playlistLoader.hasFailed())
                    {
                        // Example: now 100,000,000 and timestamp 10,000,000 give an age of
                        // 90,000,000 ms. That is over the 86,400,000 default, so the status
                        // becomes STALE.
                        long ageInMilliseconds = nowInMilliseconds - playlistLoader.timestamp;

                            // a negative age is treated as stale too

                        if (maxAgeInMillisecs > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMillisecs))
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else
                        {
                            // Also reached for any age, even a future timestamp, when
                            // maxAgeInMillisecs is zero or negative, as with the 0 from
                            // createLoadIntent.
                            playlist = playlistLoader.createPlaylist(this);

                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException exception)
            {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be caught there.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from the write all end as
     * ERROR_SAVING plus an error broadcast; success ends as SAVED plus a SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field, where onDestroy leaves it uncancelled because the status is
            // SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;

            try
            {
                playlistLoader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

            // Broadcast that we saved it

                Intent intent = new Intent();

                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra(EXTRA_FILENAME, filename);

                localBroadcastManager.sendBroadcast(intent);
                // Set only after the write and broadcast succeed, so a thrown IOException leaves
                // it false and leads to the error path below.
                saved = true;
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
            }
        }

        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is updated first because broadcastError reads the status from it, not from
        // preferences.
        status = newStatus;

        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null)
            {
                sharedPreferencesEditor.putString(KEY_STATUS, newStatus.name());
                // commit writes synchronously; this runs on the worker thread, so the main thread
                // is not blocked.
                sharedPreferencesEditor.commit();
            }
        }
    }

// Static Methods

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    /**
     * Package-level access to the shared playlist; setting it changes what the next EXPAND or SAVE
     * request works on.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Reads the persisted value, so it works whether or not a service instance exists; it returns
     * UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * True only while an EXPAND request is running, since every EXPAND ends with another status
     * being set.
     */
    static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a LOAD request with max age 0, so any file that reads without error is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context activity, String filename)
    {
        Intent intent = new Intent(Audio239196_PlaylistManager.ACTION_LOAD, null, activity,
                                                                        Audio239196_PlaylistManager.class);

        intent.putExtra(Audio239196_PlaylistManager.EXTRA_FILENAME, filename);

        intent.putExtra(Audio239196_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Takes the status from the field, so callers set the status first, as each caller in this
     * class does.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
