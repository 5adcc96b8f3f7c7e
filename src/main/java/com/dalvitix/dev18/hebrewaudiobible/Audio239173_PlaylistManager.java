/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught on the main thread in onStartCommand before they are queued.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll it through the static is... helpers. Each outcome goes out as a local
 * broadcast whose extras carry the status, filename or playlist id. A successful load or expansion
 * becomes the static current playlist and is handed to AudioService. Expansion and save then work
 * on that shared playlist, so a load or expansion must succeed before either can succeed.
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

public class Audio239173_PlaylistManager extends IntentService {
	/**
	 * Volatile, like loader, expander and cancelled, because onStartCommand and onDestroy run on
	 * the main thread while onHandleIntent writes these on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE read it, and a successful LOAD
	 * or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist = null;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	public Audio239173_PlaylistManager() {
		super("Audio239173_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every outcome is reported through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save under way is left alone so its loader is not marked cancelled; otherwise only a
		// loader still reading or writing is flagged, so a finished one keeps its state.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isReading() ||	loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// Only an expander still pending or running is cancelled when the service goes away.
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel(); 
		}
		super.onDestroy();
	}
	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is acted on here, on the main thread, because queued intents wait behind the one
		// being handled; flagging the loader and expander lets the running work notice it. The
		// intent is still passed on to the queue, where onHandleIntent ignores it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String PLAYLIST_FILENAME = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; zero or less turns the age check off, as
				// createLoadIntent does.
				final long MAX_AGE = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// Status is set before broadcastError because that method sends the current status
				// name.
				if(PLAYLIST_FILENAME == null || "".equals(PLAYLIST_FILENAME)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(PLAYLIST_FILENAME, null);
				}
				else {
					Playlist playlist = loadPlaylist(PLAYLIST_FILENAME, MAX_AGE);

					// Any of the three cancel signals wins over the result, even when a playlist
					// was read.
					if(cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(PLAYLIST_FILENAME, null);
					}
					else if(playlist == null) {
						// The status name tells receivers why nothing was loaded: STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						// The new playlist is made current before AudioService and the broadcast
						// see it, so the id in the broadcast matches currentPlaylist.
						Audio239173_PlaylistManager.setCurrentPlaylist(playlist);
						AudioService.onPlaylistLoaded(playlist);
						intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_LOADED);
						intent.addCategory(CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
						intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);	
						broadcastManager.sendBroadcast(intent);				
					}
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null, expanded = null;
						playlist = currentPlaylist;
						
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
				else {
					final String PLAYLIST_ID = playlist.id;
					// Each id defaults to 0 when its extra is missing; all four are looked up as
					// string array resources.
					int trackResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
							titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
							typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag set and a filename other than the
					// empty string; a null filename still passes this test and savePlaylist then
					// reports ERROR_SAVING.
					boolean SAVE_AFTER_EXPANDING = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// This flag is checked again after expansion, with expander.isCancelled(), so
					// a cancel arriving before the expander exists is not lost.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, PLAYLIST_ID);
						return;
					}
					else {
						expanded = null;
						if(playlist != null) {
							
							final Resources RESOURCES = getResources();
							if(RESOURCES != null) {
								// The expander starts from the current playlist's id and timestamp
								// and copies its metadata, so the expanded playlist keeps them
								// while taking its tracks from the four arrays.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);
								if(expander != null) {
									final String[] TRACKS, TITLES, DESCS, TYPES;
									TRACKS = RESOURCES.getStringArray(trackResId);
									TITLES = RESOURCES.getStringArray(titleResId);
									DESCS = RESOURCES.getStringArray(descResId);
									TYPES = RESOURCES.getStringArray(typeResId);
									expander.description = playlist.description;
									expander.artwork = playlist.artwork;
									expander.author = playlist.author;
									expander.category = playlist.category;
									expander.ownerClass = playlist.ownerClass;
									
									expanded = expander.addTracks(TRACKS, TITLES, DESCS, TYPES).build();
								}
							}
						}
					}

					// A cancelled run still reports its outcome below
					if(!cancelled && (expander == null || !expander.isCancelled())) {
						if (expanded == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,PLAYLIST_ID);
						} else {
							// AudioService is told before currentPlaylist is replaced; the
							// broadcast then carries the expanded playlist's id.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expanded);
							if (expanded != null) {
								intent = new Intent();
								intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent.addCategory(CATEGORY_DEFAULT);
								Audio239173_PlaylistManager.setCurrentPlaylist(expanded);
								intent.putExtra(EXTRA_PLAYLIST_ID,
										currentPlaylist.id);
								broadcastManager.sendBroadcast(intent);
							}
	
							// The save runs in this same worker call, so status moves on from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (SAVE_AFTER_EXPANDING) {
								savePlaylist(expanded, filename);
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, PLAYLIST_ID);
					}
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist PLAYLIST = currentPlaylist;
					savePlaylist(PLAYLIST, FILENAME);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}	
	
	/**
	 * Reads the file with a fresh loader kept in the field, so a cancel can reach it. A playlist
	 * is returned only when the read neither failed nor was cancelled and the data is fresh; every
	 * other path returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeInMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Time is taken before reading, so the age is measured against when the load
				// started.
				long currentTime = System.currentTimeMillis();
				loader.read(this, playlistFilename);
				// On a cancel the status stays LOADING; on an error it becomes ERROR_LOADING. Null
				// is returned.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long ageInMillis = currentTime - loader.timestamp;
					// Example: with the one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms
					// old gives STALE; a timestamp later than now gives a negative age and is also
					// STALE.
					if(maxAgeInMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeInMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Validates its input, writes through a loader wrapping the playlist and broadcasts SAVED with
	 * the path. A null playlist, or a null or empty path, sends an error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String LOCAL_FILE_PATH) {
		Intent intent;
		if(playlist == null || LOCAL_FILE_PATH == null || "".equals(LOCAL_FILE_PATH)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(LOCAL_FILE_PATH, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field so a cancel in onStartCommand can flag it; onDestroy
			// leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				if(loader != null) {					
					loader.write(this, LOCAL_FILE_PATH);
					setStatus(PlaylistStatus.SAVED);
					intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, LOCAL_FILE_PATH);
					broadcastManager.sendBroadcast(intent);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(LOCAL_FILE_PATH, null);
			}
		}
	}
	
	/**
	 * Persists each change with commit, which writes synchronously, so getStoredStatus in another
	 * component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings =
			this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if(settingsEditor != null) {
				settingsEditor.putString("STATUS", status.name());
				settingsEditor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing was ever stored; otherwise maps the stored name back through
	 * valueOf, so the stored string must be a PlaylistStatus constant name as setStatus writes it.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
			context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(settings != null && settings.contains("STATUS")) {			
			return PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		else return defaultStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}
	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component without a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the freshness check, so a load built here accepts a
	 * file of any age.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio239173_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Every error broadcast carries the current status name, so callers set status first; filename
	 * and id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return The prefix shared by this service's actions and broadcasts.
	 */
	public static String getActionPrefix()	{
		return "com.dalvitix.dev18.hebrewaudiobible.Audio239173.PlaylistManager.";
	}

	
	private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

	private static final String PREFERENCES_NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio239173.PlaylistManager";

	/**
	 * Action and broadcast names share this prefix, while extras use EXTRA_PREFIX, a different
	 * string, so receivers should use these constants rather than build names themselves.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX +  "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	
	public static final String EXTRA_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

}
