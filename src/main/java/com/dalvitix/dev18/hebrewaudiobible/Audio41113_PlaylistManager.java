/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result through local broadcasts and, for loads and expansions, AudioService
 * callbacks. LOAD reads a stored file and rejects it if it is older than the requested age. EXPAND
 * builds a full playlist from the static current one plus four string-array resources, and can
 * then save it. SAVE writes the current playlist to a file. Each step records a status that
 * setStatus also writes to private shared preferences, so the static helpers can query it. A
 * CANCEL intent is caught in onStartCommand on the calling thread, where it flags the running
 * loader or expander so that the queued work ends with a cancelled status.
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

public class Audio41113_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance after the queue drains. It is null until the
	 * first successful load or expand, or until setPlaylist is called.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy change these on the main thread while
	 * onHandleIntent reads them on the worker thread; loadPlaylist and savePlaylist each replace
	 * the loader with a new instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder; // builds audio playlist
	/**
	 * Set only by a CANCEL intent and checked between steps of LOAD and EXPAND.
	 */
	private volatile boolean cancelRequested;
	/**
	 * In-memory copy of the last status; broadcastError and onDestroy read it, while other
	 * components read the persisted copy through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio41113_PlaylistManager()
	{
		super("Audio41113_PlaylistManager");
	}

	/**
	 * Lets other components hand in the raw playlist that a later EXPAND or SAVE intent works on.
	 */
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
    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is reading, or writing during a load, is marked cancelled, but a save in
     * progress (status SAVING) is left to finish; a pending or running expander is always
     * cancelled.
     */
    @Override
	public void onDestroy()
	{
		if ( status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isReading() || loader.isWriting()) )
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ( builder != null
			&& (builder.isPending() || builder.isRunning()) )
		{
			builder.cancel();
		}
		super.onDestroy();
	}

    /**
     * Runs on the calling thread before the intent is queued, so a CANCEL takes effect even while
     * onHandleIntent is busy with an earlier request; the intent is still passed to super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if ( intent != null )
    	{
    		final String action = intent.getAction();
    		if ( "com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.action.CANCEL".equals(action) )
    		{
    			cancelRequested = true;
	    		if ( loader != null )
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if ( builder != null )
					builder.cancel();
	    		
				stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( "com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.action.LOAD".equals(action) )
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check off.
				final long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty name fails at once, before any loader is created.
				if ( fileName == null || "".equals(fileName) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// Checked before the null test, so a cancelled load reports CANCELLED_LOADING
				// through an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
				if ( cancelRequested
					|| (loader != null && loader.isCancelled())
					|| (builder != null && builder.isCancelled()) )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// On success loadPlaylist has already set FRESH; a null result means it set STALE,
				// NOT_FOUND or ERROR_LOADING, and that name goes into the STATUS extra.
				if ( playlist != null )
				{
					AudioService.onPlaylistLoaded(playlist);
					// notify receivers playlist has been successfully loaded
					if ( playlist != null )
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending so receivers that call getPlaylist see the
						// new list.
						currentPlaylist = playlist;
						// notify receivers of the file loaded
						broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", fileName);
						broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if ( "com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.action.EXPAND".equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local, so the rest of the expansion uses one list even if
				// setPlaylist replaces the static.
				final Playlist rawList = currentPlaylist;
				if ( rawList == null )
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Captured so that every error broadcast below carries the raw list's id even
				// after the expansion fails.
				final String expandedListId = rawList.id;
				// Each ID defaults to 0 when absent, and getStringArray throws
				// Resources.NotFoundException for an ID that does not exist, so callers must pass
				// all four.
				final int filesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String fileName = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
				// A null file name passes this test because "".equals(null) is false; savePlaylist
				// then rejects it with ERROR_SAVING.
				final boolean save = !"".equals(fileName)
					? intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
					: false;
				Playlist playlist = null;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;

				if ( cancelRequested )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, rawList.id);
					return;
				}
				else
				{
					Resources resources = getResources();
					if ( resources != null )
					{
						// The expander takes the raw list's id and timestamp, copies its
						// description, language, category, directory name and owner class, and
						// then adds the tracks from the four arrays.
						builder = new Playlist.PlaylistExpander(rawList.id
							, rawList.timestamp);
						if ( builder != null )
						{
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							builder.description = rawList.description;
							builder.language = rawList.language;
							builder.category = rawList.category;
							builder.externalStorageDirectoryName = rawList.externalStorageDirectoryName;
							builder.ownerClass = rawList.ownerClass;
							playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked again after building, because a CANCEL may arrive while the tracks are
				// being added.
				if ( cancelRequested || (builder != null && builder.isCancelled()) )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedListId);
					return;
				}

				if ( playlist != null )
				{
					setStatus(PlaylistStatus.EXPANDED);

					// pass the expanded playlist to AudioService
					AudioService.onPlaylistExpanded(playlist);

					// store new playlist internally and notify receivers
					if ( playlist != null )
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Runs after the EXPANDED broadcast, so receivers see the expansion before the
					// status moves on to SAVING and then SAVED or ERROR_SAVING.
					if ( save )
						savePlaylist(playlist, fileName);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedListId);
				}
			}
			else if ( "com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.action.SAVE".equals(action) )
			{
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing file name ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME"));
			}
			else if ( "com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.action.CANCEL".equals(action) )
			{
				// handled in onStartCommand()
			}
    	}
	}

	// may take a while--do not call from the UI thread
	private Playlist loadPlaylist(String fileName
		, long maxAgeMillis)
	{
		// Returns the stored playlist only when the read neither failed nor was cancelled and the
		// age check passes; otherwise it returns null and leaves the reason in the status.
		Playlist playlist = null;
    	
		loader = new Playlist.PlaylistLoader();
		
		if ( loader != null )
		{
			try
			{
				// The time is taken before reading, so time spent on the read does not count
				// toward the playlist's age.
				long currentTimeMillis = System.currentTimeMillis();
    			loader.read(this, fileName);
				if ( !loader.isCancelled() && !loader.hasFailed() )
				{
					// For example, with a maximum of 86,400,000 ms and a timestamp two days old,
					// the age is 172,800,000 ms, so the status becomes STALE and null is returned.
					// A timestamp in the future gives a negative age, which also counts as stale.
					// A maximum of 0 or less skips the check.
					long ageMillis = currentTimeMillis - loader.timestamp;
					// a stored playlist older than the maximum age is not used
					if ( maxAgeMillis > 0
						&& (ageMillis < 0
							|| ageMillis > maxAgeMillis) )
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(Audio41113_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if ( loader.hasFailed() )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
        	catch (FileNotFoundException e)
        	{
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

	/**
	 * Writes the given playlist through a new loader; the check at the top runs before status
	 * becomes SAVING, so bad input yields ERROR_SAVING and an ERROR broadcast without touching any
	 * file.
	 */
	private void savePlaylist(Playlist playlist
		, String fileName)
	{
		if ( playlist == null
			|| fileName == null
			|| "".equals(fileName) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if ( loader != null )
		{
			try
			{
				loader.write(Audio41113_PlaylistManager.this, fileName);
				setStatus(PlaylistStatus.SAVED);

				// notify receivers of the save
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// notify receivers of the file saved
				broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Keeps the field and the persisted copy in step; call it before broadcastError, which sends
	 * the field's value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// commit() writes synchronously, so a getStatus call made right
		// after sees the new value. If the process dies mid-operation, the stored status stays at
		// LOADING or EXPANDING.
		SharedPreferences sharedPreferences = getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager", MODE_PRIVATE);
		if ( sharedPreferences != null )
		{
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if ( sharedPreferencesEditor != null )
			{
				sharedPreferencesEditor.putString("STATUS", status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * Reads only the persisted copy, so it works without a service instance and returns UNKNOWN
	 * until the first setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager", MODE_PRIVATE);
		if ( sharedPreferences != null
			&& sharedPreferences.contains("STATUS") )
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the maximum age to 0, so a readable file is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		final Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.action.LOAD"
			, null
			, context
			, Audio41113_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * The STATUS extra is always present, while the FILENAME and PLAYLIST_ID extras are added only
	 * when non-null.
	 */
	private void broadcastError(String filename
		, String rawListId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
		if ( filename != null )
			broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
		if ( rawListId != null )
			broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", rawListId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Every action and broadcast name here begins with this prefix; the extra keys use a different
	 * prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager" + '.';
	}
}
