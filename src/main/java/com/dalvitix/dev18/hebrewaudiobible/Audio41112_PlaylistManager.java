/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist with tracks from string-array resources, and
 * SAVE writes the current playlist to a file. The playlist passed between these steps sits in a
 * static field, so EXPAND and SAVE act on whatever the last successful LOAD or EXPAND stored
 * there. Each step records its progress through setStatus, which also persists it to shared
 * preferences for the static status queries. Results go out as local broadcasts. A CANCEL intent
 * is acted on in onStartCommand on the main thread, where it flags the running loader or expander.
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
 * IntentService that loads, expands and saves Playlists.
 */
public class Audio41112_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a single intent and a single service instance. LOAD and EXPAND store
     * their result here on success; EXPAND and SAVE take their input from here.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy.
     * broadcastError and the not-loaded broadcast copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while
     * onHandleIntent uses them on the worker thread. Each load or save makes a new loader and each
     * expand a new expander, so the fields always hold the most recent ones.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true. Once a CANCEL arrives, every later LOAD or EXPAND handled by this
     * instance reports cancellation; a new instance starts with false.
     */
    private volatile boolean cancelled;

    public Audio41112_PlaylistManager()
    {
        // Name given to the IntentService worker thread.
        super("Audio41112_PlaylistManager");
    }

    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained once here because onHandleIntent and its helpers send every broadcast through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is still reading or writing is marked cancelled unless the status is
        // SAVING. This lets a save that is under way finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Only an expander that is running or still pending is cancelled; one that has finished is
        // left as it is.
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix, for example prefix +
     * "action.LOAD". The extra keys are separate strings and do not start with this prefix.
     */
    public static String getActionPrefix() { return "com.dalvitix.dev18.hebrewaudiobible.Audio41112.PlaylistManager."; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued. A CANCEL therefore
        // takes effect while onHandleIntent may still be busy with an earlier intent on the worker
        // thread.
        if (intent != null && (Audio41112_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
        {
            // remember that we've been cancelled
            cancelled = true;

            // cancel the load, if any
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            // cancel the expand, if any
            if (expander != null)
            {
                expander.cancel();
            }

            // Stop the service immediately.
            stopSelf();
        }

        // Passing the intent on queues it for onHandleIntent. A CANCEL that reaches it there does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored and sends no broadcast.
        if (intent != null)
        {
            final String action = intent.getAction();
            Playlist playlist;

            if ((Audio41112_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                // load the playlist from the given file
                final String filename = intent.getStringExtra(
                        "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                // The default is 24 h. A value of 0 disables the
                // age check.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                // A missing or empty name fails before any loader is created. With a null name the
                // ERROR broadcast carries no FILENAME extra; an empty name is sent as it is.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // loadPlaylist sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
                    // leaves it at LOADING for a cancelled read. It returns a playlist only in the
                    // FRESH case.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back. The expander field still
                    // holds the last EXPAND's expander, so a cancelled expand also counts here.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // broadcast intent that indicates the load failed
                        final Intent broadcast = new Intent();
                        // Unlike the ERROR broadcast, this one reports the status left by
                        // loadPlaylist, so receivers can tell STALE apart from NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.setAction(Audio41112_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(
                                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra(
                                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        // AudioService is told before setPlaylist runs, so during this call
                        // getPlaylist still returns the previous playlist.
                        AudioService.onPlaylistLoaded(playlist);
                        if (playlist != null)
                        {
                            // broadcast intent that indicates the load succeeded
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Audio41112_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on the loaded playlist is the input for later EXPAND and
                            // SAVE intents.
                            setPlaylist(playlist);
                            broadcast.putExtra(
                                    "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);

                            broadcast.putExtra(
                                    "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            }
            else if ((Audio41112_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action))
            {
                // EXPAND needs a current playlist from an earlier LOAD or setPlaylist. Without one
                // it ends with ERROR_EXPANDING and a broadcast that has no extras.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = getPlaylist();
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    // Kept because playlist is replaced below by the expanded result or by null,
                    // and the error broadcasts still need the original id.
                    final String playlistId = playlist.id;
                    final Playlist originalPlaylist = playlist;

                    // expand the playlist from the resource arrays provided
                    final int filesResId = intent.getIntExtra(
                        "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                        "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                        "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                        "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra(
                            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");

                    // Saving happens only when SAVE_AFTER_EXPANDING is true and the name is not
                    // empty. A null name still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterLoading = true;

                    if ("".equals(filename) || !intent.getBooleanExtra(
                            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false))
                    {
                        saveAfterLoading = false;
                    }

                    // A CANCEL received earlier stops the work before any resources are read, and
                    // the current playlist is left as it was.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist == null)
                    {
                        playlist = null;
                    }
                    else
                    {
                        final Resources resources = getResources();

                        if (resources == null)
                        {
                            playlist = null;
                        }
                        else
                        {
                            // Kept in the field so a CANCEL arriving on the main thread during
                            // addTracks can reach it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);

                            if (expander != null)
                            {
                                // The four arrays are handed together to addTracks. The expander
                                // also takes the folder, description, storage settings and owner
                                // class from the current playlist, and build() yields the playlist
                                // used from here on.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.folder = playlist.folder;
                                expander.description = playlist.description;
                                expander.userDirectoryForTracks = playlist.userDirectoryForTracks;
                                expander.externalStorageDirectoryName = playlist.externalStorageDirectoryName;
                                expander.ownerClass = playlist.ownerClass;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                    }

                    // Checked again because a CANCEL can arrive while the tracks are being added.
                    // A cancelled result is dropped and the current playlist stays unchanged.
                    if (cancelled || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // Set before AudioService is told. A save that follows then moves the
                            // status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist, which also becomes the
                            // current one.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null)
                            {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(Audio41112_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setPlaylist(playlist);
                                broadcast.putExtra(
                                        "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // Runs after the PLAYLIST_EXPANDED broadcast, so receivers get that
                            // broadcast before PLAYLIST_SAVED or ERROR. The same FILENAME extra is
                            // used.
                            if (saveAfterLoading)
                            {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }
            else if ((Audio41112_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action))
            {
                // Setting SAVING first also makes onDestroy leave the loader alone. A null current
                // playlist or a missing name ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                playlist = getPlaylist();
                final String filename = intent.getStringExtra(
                        "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ((Audio41112_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
            {
                // nothing to do here, cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the playlist from the given file.
     * @param source name of the playlist file
     * @param maxAgeMillisecs maximum age of the file, or 0 for no limit
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(final String source, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // Stored in the field so CANCEL and onDestroy can flag this load while read is running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before reading, so time spent reading does not add to the age.
                long now = System.currentTimeMillis();
                loader.read(this, source);

                // A read that is cancelled but has not failed changes no status and returns null.
                // onHandleIntent then reports CANCEL from its own checks.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;

                    // With maxAge 86,400,000 ms, a file stamped 2 h ago has an age of 7,200,000
                    // and is FRESH. A timestamp in the future gives a negative age and is STALE.
                    // With maxAge 0 any age is accepted.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException because it is a subclass of it and needs its own
                // status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // Nothing is written when there is no playlist or no usable name.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field, so a CANCEL can still mark it cancelled. onDestroy leaves it
            // alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.write(this, filename);
                    // Reached only if write returns without throwing.
                    setStatus(PlaylistStatus.SAVED);

                    // broadcast intent that indicates the playlist was saved
                    final Intent broadcast = new Intent();
                    broadcast.setAction(Audio41112_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Besides the field, the status is stored in shared preferences so the static queries can read
     * it through any ContextWrapper without a service instance.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // The file name is the action prefix without its trailing dot,
        // "com.dalvitix.dev18.hebrewaudiobible.Audio41112.PlaylistManager".
        SharedPreferences prefs = getSharedPreferences(
                Audio41112_PlaylistManager.getActionPrefix().substring(0, Audio41112_PlaylistManager.getActionPrefix().lastIndexOf('.')), MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("STATUS", status.name());
                // commit writes synchronously, so the stored value is updated before setStatus
                // returns to the next step.
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until some setStatus has run. The stored string always comes from name(), so
     * valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                Audio41112_PlaylistManager.getActionPrefix().substring(0, Audio41112_PlaylistManager.getActionPrefix().lastIndexOf('.')),
                MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Each query reads the stored value again, so it reflects the last setStatus call rather than
     * the state of a running instance.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * MAX_AGE 0 turns the age check off, so loads started with this intent never end as STALE. An
     * intent without the extra gets the 24-hour default.
     */
    static Intent createLoadIntent(Context context, final String filename)
    {
        final Intent intent = new Intent(Audio41112_PlaylistManager.getActionPrefix() + "action.LOAD",
                null, context, Audio41112_PlaylistManager.class);
        intent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reports the current status field, so callers set the status first. FILENAME and PLAYLIST_ID
     * are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
            // broadcast intent that indicates an error with the current status
            final Intent broadcast = new Intent();
            broadcast.setAction(Audio41112_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(
                    "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());

            if (filename != null)
            {
                broadcast.putExtra(
                        "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
            }

            if (playlistId != null)
            {
                broadcast.putExtra(
                        "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
            }

            broadcastManager.sendBroadcast(broadcast);
    }
}
