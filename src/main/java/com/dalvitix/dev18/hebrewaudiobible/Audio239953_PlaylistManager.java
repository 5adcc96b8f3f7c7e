/*
 * Runs playlist loading, expanding and saving as queued jobs on the IntentService worker thread
 * and reports each outcome to the app by local broadcast. A CANCEL intent is acted on at once in
 * onStartCommand, on the main thread, by flagging the running loader or expander, while other
 * intents wait their turn for onHandleIntent. Each step's status is kept in a volatile field and
 * also written to shared preferences by setStatus, so the static getStatus helpers can read it
 * from other components without a service instance. The last loaded or expanded playlist is kept
 * in the static currentPlaylist, which EXPAND and SAVE work from, so a load or setCurrentPlaylist
 * must come first.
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

public class Audio239953_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate; every broadcast below goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives each service instance; written on the worker thread and read through
     * the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread; broadcastError also sends its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced for each job on the worker thread but cancelled from the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent, and checked before an expand starts and after each load or
     * expand.
     */
    private volatile boolean cancelled;

    //-----------------------------------------------------------------------------------------------------------------
    public Audio239953_PlaylistManager() { super("Audio239953_PlaylistManager"); }

    //-----------------------------------------------------------------------------------------------------------------
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Seeds the playlist that a later EXPAND or SAVE intent works on.
        currentPlaylist = playlist;
    }

    //-----------------------------------------------------------------------------------------------------------------
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context)
    {
        return active;
    }

    //-----------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Cleared again in onDestroy, so isActive() reports whether a service instance exists.
        active = true;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    //-----------------------------------------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        // A read or write in progress is flagged cancelled unless the status is SAVING, so a save
        // under way is not flagged.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        active = false;
        super.onDestroy();
    }

    //-----------------------------------------------------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect even while
        // onHandleIntent is busy with another job.
        if (intent != null)
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stops the service, which brings onDestroy and clears active.
                stopSelf();
            }
        // The superclass queues the intent for onHandleIntent, so a CANCEL intent also reaches its
        // empty branch there.
        return super.onStartCommand(intent, flags, startId);
    }

    //-----------------------------------------------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours, 86,400,000 ms, when the extra is absent; createLoadIntent
                // passes 0, which turns the staleness check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l*3600l*1000l);

                // A null name sends the error broadcast without a filename extra, since
                // broadcastError skips null values.
                if (filename == null  ||  "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a playlist that was read before the cancel
                    // arrived is still reported as cancelled.
                    if (cancelled  ||  loader != null && loader.isCancelled()  ||  expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist != null)
                    {
                        // The status stays FRESH from loadPlaylist; AudioService is told before
                        // currentPlaylist changes and before the broadcast goes out.
                        AudioService.onPlaylistLoaded(newPlaylist);
                        if (newPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Later EXPAND and SAVE intents work on this playlist.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING
                        // from loadPlaylist().
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;
                // A local copy keeps the playlist fixed for this job even if setCurrentPlaylist is
                // called meanwhile.
                final Playlist collapsed = currentPlaylist;
                if (collapsed != null)
                {
                    String collapsedId = collapsed.id;
                    // Callers must give all four ids; a missing one falls back to 0, which names
                    // no resource, and getStringArray then throws Resources.NotFoundException.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancelled before any resources are read, so nothing is built.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsed.id);
                        return;
                    }
                    else
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while tracks are added.
                            expander = new Playlist.PlaylistExpander(collapsed.id, collapsed.timestamp);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);

                                // Carries the collapsed playlist's folder into the expander (its
                                // timestamp goes in above) before the resource arrays are applied.
                                expander.folder = collapsed.folder;
                                expander.ownerClass = collapsed.ownerClass;

                                // A null result from build() leads to ERROR_EXPANDING below.
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked again after building, so a cancel that came during the expand wins
                    // over the result.
                    if (cancelled  ||  expander != null  &&  expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsedId);
                    }
                    else if (newPlaylist != null)
                    {
                        // Status is set before AudioService is told and the broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs after the EXPANDED broadcast; savePlaylist moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(newPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, collapsedId);
                    }
                }
                else
                {
                    // With no current playlist the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // Already handled in onStartCommand().
            }
        }
    }

    //=================================================================================================================
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Returns a playlist only when the read succeeds, is not cancelled and is fresh; otherwise
        // it returns null, with the reason left in status.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try
            {
                // Taken before the read, so the time the read takes does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled read that did not fail sets no status here, leaving LOADING;
                // onHandleIntent turns it into CANCELLED_LOADING.
                if (!loader.isCancelled()  &&  !loader.hasFailed())
                {
                    // See if the file we loaded is stale.
                    long currentAgeMillis = now - loader.timestamp;
                    // With the default 86,400,000 ms, a file saved 25 hours ago is 90,000,000 ms
                    // old and is STALE; a negative age, from a timestamp in the future, is STALE
                    // too.
                    if (maxAgeMillis > 0l  &&  (currentAgeMillis < 0l  ||  currentAgeMillis > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is an IOException, so it must be caught before the general
                // handler to be told apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    //-----------------------------------------------------------------------------------------------------------------
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips the write and falls through to the
        // error broadcast below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, and because status is now SAVING, onDestroy leaves this loader
            // unflagged.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returns so the error path below runs only after a rejected input or an
                // IOException.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    //-----------------------------------------------------------------------------------------------------------------
    private void setStatus(PlaylistStatus value)
    {
        // Set before the preferences write so that broadcastError, called next, sends this value.
        status = value;
        // Stash the status in shared prefs so that getStatus() can read it.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, value.name());
                // commit() writes synchronously, so a getStatus call elsewhere sees the new value
                // as soon as this returns.
                editor.commit();
            }
        }
    }

    //=================================================================================================================
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        // Stays UNKNOWN when no job has stored a status yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored name always comes from name() in setStatus, so valueOf finds a matching
            // constant.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    //-----------------------------------------------------------------------------------------------------------------
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    //-----------------------------------------------------------------------------------------------------------------
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    //-----------------------------------------------------------------------------------------------------------------
    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //=================================================================================================================
    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit intent aimed at this service with the LOAD action.
        Intent intent = new Intent(Audio239953_PlaylistManager.ACTION_LOAD, null, context, Audio239953_PlaylistManager.class);
        intent.putExtra(Audio239953_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    //=================================================================================================================
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell cancellation from failure by this status name, such as
        // CANCELLED_EXPANDING or ERROR_LOADING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    //=================================================================================================================
    private static final String ACTION_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio239953.PlaylistManager.";
    /**
     * Broadcast actions use the action prefix followed by "broadcast.", keeping them apart from
     * the service's own request actions.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Extras use their own prefix, different from the one for actions.
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Public so other components can build cancel, expand and save intents.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    // Used only in broadcasts.
    private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Loaded playlists older than this are reported as stale; 0 or less disables the check.
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    //-----------------------------------------------------------------------------------------------------------------
    private static final String SHARED_PREFS = "com.dalvitix.dev18.hebrewaudiobible.Audio239953.PlaylistManager";

    /**
     * Key under which setStatus stores the status enum name in the SHARED_PREFS file.
     */
    private static final String PREF_STATUS = "STATUS";

    //-----------------------------------------------------------------------------------------------------------------
    public static String getActionPrefix() { return ACTION_PREFIX; }
}
