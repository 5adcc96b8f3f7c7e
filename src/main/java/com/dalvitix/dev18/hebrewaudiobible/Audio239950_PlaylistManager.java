/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the current Playlist in a static field that other components reach through
 * getPlaylist. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND rebuilds the
 * shared playlist with tracks from four string-array resources and may then save it, while SAVE
 * writes the shared playlist to a file. Each step records a PlaylistStatus in a volatile field and
 * in private SharedPreferences through setStatus, so the static readStatus helpers can report
 * progress from any context. Results go out as local broadcasts, and a CANCEL intent is acted on
 * in onStartCommand so it can flag work already running on the worker thread.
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

public class Audio239950_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by the static accessors; replaced after a successful load or
     * expand, and read by EXPAND and SAVE.
     */
    private static Playlist playlist;
    /**
     * Mirrors the value last persisted by setStatus; broadcastError reads it, so callers must set
     * the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are written on the worker thread but read or cancelled from onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by CANCEL it stays true for the life of this instance; LOAD and EXPAND check it
     * after their work to report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio239950_PlaylistManager()
    {
        super("Audio239950_PlaylistManager");
    }

    static void setPlaylist(Playlist playlist)
    {
        Audio239950_PlaylistManager.playlist = playlist;
    }

    static Playlist getPlaylist()
    {
        return playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // An active read or write is marked cancelled unless a save is in progress, so a pending
        // write is not flagged when the service is destroyed; the expander is cancelled only while
        // running or pending.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isReading() || fileLoader.isWriting()))
        {
            fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // CANCEL is handled here, on the main thread, because onHandleIntent runs queued
            // intents one after another and would only see it after the current job finished.
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancel any long-running tasks
                cancelled = true;
                if (fileLoader != null)
                {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super below and queued, where
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action;

        if (intent != null)
        {
            action = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms (24 hours) when the extra is absent; createLoadIntent
                // passes 0 instead, which turns off the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty name fails at once with ERROR_LOADING, and the error broadcast
                // carries no file name when it is null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Success needs the CANCEL flag unset and neither the loader nor the expander
                    // cancelled; a null result then carries the status loadPlaylist set, such as
                    // STALE, NOT_FOUND or ERROR_LOADING, in PLAYLIST_NOT_LOADED.
                    if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        // The Playlist was successfully loaded. Broadcast an Intent to notify any listeners.
                        if (loadedPlaylist != null)
                        {
                            // AudioService is told first, and the static playlist is replaced
                            // before the broadcast is sent, so receivers calling getPlaylist see
                            // the new one.
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlist = loadedPlaylist;
                            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist tempPlaylist = playlist;  // local copy of the shared playlist
                Playlist expandedPlaylist = null;

                boolean saveAfterExpanding = false;
                String fileToSaveTo = null;
                // Without a shared playlist there is nothing to expand, so the outer else reports
                // ERROR_EXPANDING with neither file name nor id.
                if (tempPlaylist != null)
                {
                    // The source id is kept for the error broadcasts, since no expanded playlist
                    // exists when expansion fails.
                    String originalPlaylistId = tempPlaylist.id;

                    // Each resource id defaults to 0 when its extra is missing; the four arrays
                    // give addTracks the file names, titles, descriptions and track types.
                    int fileNamesArrayResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleArrayResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionArrayResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    fileToSaveTo = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                    // Saving is only requested when the name is not the empty string; a null name
                    // still reaches savePlaylist, which rejects it with ERROR_SAVING.
                    if (!"".equals(fileToSaveTo))
                    {
                        saveAfterExpanding = intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled)
                    {
                        // Reported with the other cancel routes below.
                    }
                    else if (tempPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander is seeded with the source playlist's id, timestamp and
                            // descriptive fields before the resource tracks are added and build()
                            // produces the new playlist.
                            expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.timestamp);
                            if (expander != null)
                            {
                                String[] fileNames = resources.getStringArray(fileNamesArrayResId);
                                String[] titles = resources.getStringArray(titleArrayResId);
                                String[] descriptions = resources.getStringArray(descriptionArrayResId);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

                                expander.title = tempPlaylist.title;
                                expander.author = tempPlaylist.author;
                                expander.description = tempPlaylist.description;
                                expander.version = tempPlaylist.version;
                                expander.ownerClass = tempPlaylist.ownerClass;
                                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built just before a
                    // cancel is discarded and reported as CANCELLED_EXPANDING with the source id.
                    if (cancelled || (expander != null && expander.isCancelled()))  // cancelled
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // As with loading, AudioService is notified before the shared playlist is
                        // replaced and PLAYLIST_EXPANDED is broadcast with the new id.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        playlist = expandedPlaylist;
                        tempPlaylist = expandedPlaylist;

                        // Broadcast an Intent to notify any listeners
                        if (tempPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", tempPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on this same worker thread after the broadcast, moving
                        // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(tempPlaylist, fileToSaveTo);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");

                // Saves whatever playlist is shared at this moment; with none loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(playlist, fileName);
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.action.CANCEL".equals(action))
            {
                // See onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist activePlaylist = null;
        // Held in the field rather than a local so CANCEL and onDestroy can mark this read as
        // cancelled while it runs.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                fileLoader.read(this, filename);
                boolean error = fileLoader.isCancelled() || fileLoader.hasFailed();  // cancelled or error
                if (!error)
                {
                    long fileAgeMillis = now - fileLoader.timestamp;
                    // A zero or negative maxAgeMillis disables the check; otherwise a file stamped
                    // in the future or older than the limit is STALE and no playlist is returned.
                    // For example, now 10000, timestamp 4000 and max 5000 give age 6000, which is
                    // STALE, while max 0 accepts it.
                    if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        activePlaylist = fileLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch comes first because FileNotFoundException is a subclass of
                // IOException, so a missing file is reported as NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return activePlaylist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist, a null or empty name and a failed write all fall through to
        // ERROR_SAVING and an error broadcast naming the file.
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field, where onDestroy sees it but leaves it alone because the status is
            // SAVING.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null)
            {
                try
                {
                    fileLoader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Returning here keeps a successful save from reaching the error reporting
                    // below.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // Stored as the enum name, and commit writes synchronously, so readStatus in another
        // component sees the new value at once.
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the persisted status, so they reflect the last step recorded, not whether
     * work is still running.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * An explicit intent for this service; the 0 maximum age means the loaded file is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.action.LOAD",
                null, context, Audio239950_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /** Broadcasts the current status as an error, with the file name and playlist id when given */
    private void broadcastError(String filename, String playlistId)
    {
        // Extras for the file name and playlist id are added only when non-null, so receivers find
        // them absent rather than null.
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix()
    {
        // Matches the start of the action and broadcast strings but not the extra keys, which lack
        // the Audio239950 segment.
        return "com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.";
    }
}
