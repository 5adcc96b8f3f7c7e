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
 * Work runs one intent at a time on a worker thread. Cancel is caught in onStartCommand, which
 * runs on the main thread, so it can take effect while a load or expansion is still running. Every
 * outcome is both broadcast locally and persisted as a status.
 */
public class Audio239192_PlaylistManager extends IntentService {
	private static final String	ACTION_PREFIX	= "com.dalvitix.dev18.hebrewaudiobible.Audio239192.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// broadcasts sent back by this service
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
	private static final String NOTIFICATION_CATEGORY = "android.intent.category.DEFAULT";
	
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives this service instance. LOAD and EXPAND replace it and SAVE writes it
	 * out; it holds the most recently loaded or expanded playlist.
	 */
	static private Playlist currentPlaylist;
	/**
	 * Written on the main thread and read on the worker thread. It is never cleared during this
	 * instance's life.
	 */
	private volatile boolean cancelRequested = false;

	static void setPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	public Audio239192_PlaylistManager() {
		super("Audio239192_PlaylistManager");
	}

	/**
	 * True from the service's creation until its destruction, while it has intents to handle.
	 */
	private static volatile boolean active;

	/**
	 * True while the manager runs; its list then reaches the activity by broadcast.
	 */
	static boolean isActive(Context context) {
		return active;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		active = true;
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// cancel a load still in progress (unless we are saving) and any expansion still in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null  && (loader.isReading() || loader.isWriting()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		active = false;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				
				// can't set the status to cancelled because we don't know what operation was cancelled
				// that's okay because onHandleIntent() reads the flag and sets an appropriate status

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf() stops the service even with intents still queued; onDestroy then
				// cancels any loader or expander still running.
				stopSelf();
			}
		}

		// Cancel intents are still handed to the base class and queued; onHandleIntent does
		// nothing with them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is 1000*60*60*24 = 86,400,000 ms. createLoadIntent always sends 0
				// instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60L*60L*24L);	// default to 1 day
				Playlist p = null;
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				p = loadPlaylist(filename, maxAgeMillis);
				
				// Checked after the load returns, so a cancel that arrives mid-load wins even if a
				// playlist was built.
				if (cancelRequested || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (p != null) {
					// hand the loaded playlist to AudioService
					AudioService.onPlaylistLoaded(p);

					// broadcast that the playlist has been loaded
					if (p != null) {
						Intent outgoingIntent = new Intent();
						
						outgoingIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						outgoingIntent.addCategory(NOTIFICATION_CATEGORY);
						// Replaced before the broadcast, so receivers calling getPlaylist()
						// see the new playlist.
						currentPlaylist = p;
						outgoingIntent.putExtra(EXTRA_FILENAME, filename);
						outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

						broadcastManager.sendBroadcast(outgoingIntent);
					}
				}
				else {
					// status holds NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist. It is also
					// ERROR_LOADING when the loader reported an error without throwing.
					Intent outgoingIntent = new Intent();
					
					outgoingIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					outgoingIntent.addCategory(NOTIFICATION_CATEGORY);
					outgoingIntent.putExtra(EXTRA_STATUS, status.name());
					outgoingIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(outgoingIntent);
				}
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// With nothing loaded yet, this ends in ERROR_EXPANDING with neither filename nor
				// id in the broadcast.
				Playlist contracted = currentPlaylist; // the most recently loaded or expanded playlist
				if (contracted != null) {
					String contractedPlaylistId = contracted.id;
					// All four ids must name string-array resources; a missing extra falls back to
					// 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean mustSave = (!"".equals(expandedPlaylistFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, contracted.id);
						return;
					}
					else if (contracted != null) {
						Resources res = getResources();
						if (res != null) {
							// expand the playlist using the string-array resources named in the intent
							expander = new Playlist.PlaylistExpander(contracted.id, contracted.timestamp);
							if (expander != null) {
								String[] filesNames = res.getStringArray(filesResId);
								String[] titlesNames = res.getStringArray(titlesResId);
								String[] descriptionsNames = res.getStringArray(descriptionsResId);
								String[] trackTypesNames = res.getStringArray(trackTypesResId);
								
								// Header fields come from the contracted playlist; only the tracks
								// come from the resources.
								expander.title = contracted.title;
								expander.description = contracted.description;
								expander.author = contracted.author;
								expander.version = contracted.version;
								expander.ownerClass = contracted.ownerClass;

								expanded = expander.addTracks(filesNames, titlesNames, descriptionsNames, trackTypesNames).build();
							}
						}
					}
					
					// Cancellation wins even if build() returned a playlist.
					if (cancelRequested || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, contractedPlaylistId);
						return;
					}
					
					// broadcast that the playlist has been expanded
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// pass the expanded playlist on to AudioService
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null) {
							Intent outgoingIntent = new Intent();
							
							outgoingIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							outgoingIntent.addCategory(NOTIFICATION_CATEGORY);
							currentPlaylist = expanded;
							outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							
							broadcastManager.sendBroadcast(outgoingIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so receivers hear of the
						// expansion before any save result.
						if (mustSave)
							savePlaylist(expanded, expandedPlaylistFilename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, contractedPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever currentPlaylist holds at this moment; with none, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				; // handled in onStartCommand()
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		
		// load the playlist into a playlist data type
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so time spent loading does not add to the playlist's age.
				long nowMillis = System.currentTimeMillis();
				
				// accept the playlist only if it isn't older than maxAgeMillis (no limit when maxAgeMillis <= 0)
				loader.read(this, filename);

				// A cancelled load returns null and leaves the status untouched; one with an
				// error returns null with ERROR_LOADING.
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long ageMillis = nowMillis - loader.timestamp;

						// Example: with maxAgeMillis 86,400,000, a timestamp 25 hours old gives
						// STALE. A timestamp in the future gives a negative age and is also STALE.
						if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
							p = loader.createPlaylist(this);
							
							setStatus(PlaylistStatus.FRESH);
						}
						else {
							setStatus(PlaylistStatus.STALE);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// wrap the playlist in a loader so it can be written out
		loader = new Playlist.PlaylistLoader(p);
		if (loader != null) {
			try {
				// save the playlist
				loader.write(this, filename);

				setStatus(PlaylistStatus.SAVED);
				
				// broadcast that the playlist has been saved
				Intent outgoingIntent = new Intent();
				
				outgoingIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				outgoingIntent.addCategory(NOTIFICATION_CATEGORY);
				outgoingIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(outgoingIntent);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
			
		// if we didn't return by now, we had an error while saving (it'd be much nicer if we caught the actual exception (was it FileNotFound or some other IO exception) and gave status more granular than this)
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * ACTION_PREFIX without its trailing dot.
	 */
	public static final String PREFERENCES = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	public static final String PREFERENCE_PLAYLIST_STATUS = "STATUS";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * The field is set first because broadcastError reads it. commit() writes synchronously, so
	 * getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// store the status in preferences
		SharedPreferences pf = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (pf != null) {
			SharedPreferences.Editor ed = pf.edit();
			if (ed != null) {
				ed.putString(PREFERENCE_PLAYLIST_STATUS, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pf = c.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		
		if (pf != null && pf.contains(PREFERENCE_PLAYLIST_STATUS))
			result = PlaylistStatus.valueOf(pf.getString(PREFERENCE_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	/**
	 * These read the persisted status, which may have been written by an earlier instance of the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus ss = getStatus(c);
		return (ss == PlaylistStatus.LOADING || ss == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus ss = getStatus(c);
		return (ss == PlaylistStatus.SAVING || ss == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(Audio239192_PlaylistManager.ACTION_LOAD, null, c, Audio239192_PlaylistManager.class);
		intent.putExtra(Audio239192_PlaylistManager.EXTRA_FILENAME, filename);
		// 0 turns off the age check, so a saved playlist is accepted however old it is.
		intent.putExtra(Audio239192_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}					
	
	/**
	 * EXTRA_STATUS carries the current status, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent outgoingIntent = new Intent();
		
		outgoingIntent.setAction(BROADCAST_ERROR);
		outgoingIntent.addCategory(NOTIFICATION_CATEGORY);
		outgoingIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			outgoingIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(outgoingIntent);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
