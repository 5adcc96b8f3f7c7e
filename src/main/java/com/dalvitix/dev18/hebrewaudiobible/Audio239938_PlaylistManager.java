/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome by local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, an expand builds a larger playlist from four resource string arrays
 * with Playlist.PlaylistExpander, and a save writes a playlist back through a loader. A successful
 * load or expand becomes the static currentPlaylist, which a later expand or save reads, so one of
 * those needs a load or expand to have run first. Every step records its PlaylistStatus in a field
 * and in shared preferences, where the static getters read it. A cancel intent is caught in
 * onStartCommand on the main thread, so it can flag work that is already running.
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

// PlaylistManager

public class Audio239938_PlaylistManager extends IntentService
{
	/**
	 * Shared by the action and broadcast codes, and also used as the name of the shared
	 * preferences file where setStatus stores the status.
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio239938.PlaylistManager.";
    public static String getActionPrefix() { return ACTION_PREFIX; }

	// Intent extras use a different prefix than the actions:
	private static final String EXTRA_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.";

	// IntentService action codes:
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// LocalBroadcastManager action codes:
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Intent Extras codes:
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Milliseconds. onHandleIntent falls back to 86400000 (24 × 60 × 60 × 1000, one day) when the
     * extra is absent, and createLoadIntent sets it to 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Sent in the loaded and expanded broadcasts, and in error broadcasts when an id is known.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name(), sent in the not-loaded and error broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
     * them while onHandleIntent uses them on the worker thread; each load or save replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never reset in this instance, so later load or expand
     * intents handled by it are reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance; loads and expands replace it, while expands
     * and saves read it.
     */
    private static Playlist currentPlaylist = null;
    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * setStatus also copies this into shared preferences, and broadcastError sends its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    public Audio239938_PlaylistManager()
    {
        // The name passed to IntentService names its worker thread.
        super("Audio239938_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();
        active = true;
        // Every broadcast goes through this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context)
    {
        return active;
    }

    @Override
    public void onDestroy()
    {
        // Unless a save is in progress, a read or write that has not finished is flagged
        // cancelled, so a write made while SAVING is not interrupted.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        active = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // Checked here rather than in onHandleIntent, which handles queued intents one after
            // another and would only reach a cancel after the current work ends.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // The intent still goes to super below, so it is queued, and onHandleIntent
                // ignores it.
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
            // Each load ends in exactly one broadcast: error, loaded or not-loaded.
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// With the one-day default, a file stamped 90000000 ms ago has an age over
            	// 86400000. loadPlaylist then sets STALE and returns null, which leads to the
            	// not-loaded broadcast.
            	final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename))
                {
            		Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
            		// Cancellation takes precedence over any result, because a cancel can arrive
            		// while loadPlaylist is reading.
            		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            		{
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
            		}
            		else if (p != null)
            		{
            			//  Broadcast status only on SUCCESS or ERROR -- not if CANCELLED.
            			if (p != null)
            			{
        			    	Intent statusIntent = new Intent();
        			    	statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        			    	statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// The playlist becomes current before AudioService is told and before
            				// the broadcast, so receivers that call getCurrentPlaylist see it.
            				currentPlaylist = p;
            				AudioService.onPlaylistLoaded(p);
            				statusIntent.putExtra(EXTRA_FILENAME, filename);
            				statusIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            		    	broadcastManager.sendBroadcast(statusIntent);
            			}
            		}
            		else
            		{
            			//  Broadcast status only on SUCCESS or ERROR -- not if CANCELLED.
    			    	Intent statusIntent = new Intent();
    			    	statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    			    	statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// At this point loadPlaylist has set STALE, NOT_FOUND or ERROR_LOADING; a
        				// cancelled read is handled by the first branch instead.
        				statusIntent.putExtra(EXTRA_STATUS, status.name());
        				statusIntent.putExtra(EXTRA_FILENAME, filename);
        		    	broadcastManager.sendBroadcast(statusIntent);
            		}
                }
                else
                {
                	// A null or empty filename fails without reading anything.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist sourcePlaylist = Audio239938_PlaylistManager.getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (sourcePlaylist != null)
                {
                    String sourcePlaylistId = sourcePlaylist.id;
                    // A missing id stays 0, which Resources.getStringArray cannot resolve, so all
                    // four extras are needed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename skips the save. A null filename does not skip it, because
                    // "".equals(null) is false; savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while addTracks runs.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.timestamp);
                            if (expander != null)
                            {
                                // The arrays go to addTracks in the order files, titles,
                                // descriptions, track types.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source's title and description.
                                expander.title = sourcePlaylist.title;
                                expander.description = sourcePlaylist.description;
                                expander.ownerClass = sourcePlaylist.ownerClass;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked again after building, since a cancel can arrive during the
                    // expansion.
                    if (cancelled || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null)
                    {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	// Called with the expanded playlist, before currentPlaylist is replaced.
                    	AudioService.onPlaylistExpanded(expandedPlaylist);
                    	
	                    if (expandedPlaylist != null)
	                    {
	                        //  Broadcast status only on SUCCESS or ERROR -- not if CANCELLED.
	                        Intent statusIntent = new Intent();
	                        statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The expanded playlist replaces the source before the broadcast, so
	                        // receivers and a following save see it.
	                        currentPlaylist = expandedPlaylist;
	                        statusIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        
	                        broadcastManager.sendBroadcast(statusIntent);
	                    }

		                // Runs after the expanded broadcast; savePlaylist sends its own saved or
		                // error broadcast.
		                if (saveAfterExpanding)
		                	savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else
                {
                	// Reached when no playlist has been loaded or expanded yet; the error carries
                	// neither a filename nor an id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current, whether loaded or expanded; a null playlist
                // or filename ends in ERROR_SAVING.
                Playlist playlistToSave = Audio239938_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns the built playlist only when the read neither failed nor was cancelled and the file
     * is fresh enough; otherwise it returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before the read, so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
	                // Example: with a max age of 86400000 and a timestamp 100000000 ms before now,
	                // the age is 100000000, so the playlist is STALE. A timestamp in the future
	                // gives a negative age and is also stale.
	                long age = now - loader.timestamp;
	                // A non-positive max age disables the staleness check
	                if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs))
	                    setStatus(PlaylistStatus.STALE);
	                else
	                {
	                	Playlist p = loader.createPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                	return p;
	                }
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException fnf)
            {
            	// This catch comes before the IOException catch because FileNotFoundException is a
            	// subclass of it, which lets a missing file be reported as NOT_FOUND.
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * On success it sends the saved broadcast and returns early. A null playlist, a null or empty
     * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename)
    {
    	if (p != null && filename != null && !"".equals(filename))
    	{
        	setStatus(PlaylistStatus.SAVING);
            // A loader built around the playlist does the writing; it replaces the field, so
            // onDestroy sees this write.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null)
                return;

            try
            {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                {
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(statusIntent);
                }

                // Skips the error path below.
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
    	}

    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so getStatus in another component reads the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        // Persist the status so it can be read through getStatus(ContextWrapper)
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null)
        {
	        SharedPreferences.Editor prefsEditor = prefs.edit();
	        if (prefsEditor != null)
	        {
	        	prefsEditor.putString("STATUS", newStatus.name());
	        	prefsEditor.commit();
	        }
        }
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

    	return status;
    }
    
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); // EXPANDING counts as LOADING too
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); // EXPANDING counts as SAVING too
    }

    static Intent createLoadIntent(Context context, String songsFilename)
    {
        // An explicit intent for this service with the load action; its max age of 0 turns off the
        // staleness check for loads started this way.
        Intent intent = new Intent(Audio239938_PlaylistManager.ACTION_LOAD, null, context, Audio239938_PlaylistManager.class);
        intent.putExtra(Audio239938_PlaylistManager.EXTRA_FILENAME, songsFilename);
        intent.putExtra(Audio239938_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0); // A max age of 0 disables the staleness check
        return intent;
    }

	/**
	 * Always carries the current status; the filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
    	Intent statusIntent = new Intent();
    	statusIntent.setAction(BROADCAST_ERROR);
    	statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			statusIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(statusIntent);
	}
}
