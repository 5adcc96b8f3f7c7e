/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and keeps the current playlist in a static field that other classes read through the accessors.
 * A load reads a file through Playlist.PlaylistLoader and accepts it only if its timestamp is
 * within the allowed age. An expansion builds a new playlist from the loaded one's id, timestamp
 * and metadata plus tracks from four string-array resources, and can save it afterwards. Each step
 * records a PlaylistStatus both in a field and in shared preferences, and the static getStatus
 * helpers read it from there. A CANCEL intent is handled on the main thread in onStartCommand,
 * which marks the volatile loader and expander while the worker is busy.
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

public class Audio239181_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives any one service instance. LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it as their input.
	 */
	private static Playlist loadedPlaylist = null;
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set its cancel
	 * state while onHandleIntent uses it on the worker thread; loadPlaylist and savePlaylist each
	 * replace it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Set in onCreate; every result and error broadcast goes through it, so receivers must
	 * register with LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio239181_PlaylistManager() {
		super("Audio239181_PlaylistManager");
	}
	
	/**
	 * Returns the prefix that every action and broadcast string in this class starts with.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Runs on the main thread and may overlap a worker still inside a read, write or
		// expansion; only reading or writing loaders and pending or running expanders are marked.
		if (
				status != PlaylistStatus.SAVING  // a save in progress is not cancelled
				&& this.loader != null 
				&& (this.loader.isReading() || this.loader.isWriting())
				) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//super call will call onHandleIntent() 
		if (intent != null && ("com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Set only by a CANCEL intent and never cleared, so a LOAD queued behind it in the same
	 * instance ends as CANCELLED_LOADING and an EXPAND ends as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Latest status on this instance, mirrored to preferences by setStatus; onDestroy reads it,
	 * and it goes into the STATUS extra of NOT_LOADED and ERROR broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
				// With no extra, the limit is 24 hours; 0 or less means no
				// limit.
				long maxAgeMilliseconds = intent.getLongExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename sets ERROR_LOADING and sends an ERROR broadcast
				// without reading anything.
				if (filename != null && !("".equals(filename))) {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked only after loadPlaylist returns, so a cancelled load
					// sends ERROR with CANCELLED_LOADING and never PLAYLIST_LOADED or
					// PLAYLIST_NOT_LOADED.
					if (!this.cancelled 
							&& (
									(this.loader == null || !this.loader.isCancelled())
									&& (this.expander == null || !this.expander.isCancelled())
								)
					) {
						// broadcast of playlist loaded status is only done here, after a load completes successfully.
						if (playlist != null) {
							if (playlist != null) {
								// AudioService is told first, then the shared playlist is replaced
								// so a later EXPAND or SAVE works on this one.
								AudioService.onPlaylistLoaded(playlist);
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio239181_PlaylistManager.this.loadedPlaylist = playlist;
								broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						}else {
							// Reached with a status loadPlaylist set, such as NOT_FOUND, STALE or
							// ERROR_LOADING. For example, with the default one-day limit, a file
							// written two days ago gives STALE.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", this.status.name());
							broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					}
				}else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.action.EXPAND".equals(action)) { 
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio239181_PlaylistManager.loadedPlaylist;
				String playlistId = null;
				
				if (playlist != null) {
					playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent; the ids are passed
					// straight to getStringArray.
					int filesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					Playlist expanded = null;
					String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// Saving happens only if the filename is non-empty and SAVE_AFTER_EXPANDING is
					// true; a null filename still reads the flag, but savePlaylist then ends in
					// ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					}else {
						saveAfterExpanding = intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// Checked before any resources are read, so a CANCEL received earlier skips
					// the expansion.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}else if (playlist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The new expander keeps the loaded playlist's id and timestamp;
							// title, category, description, version and ownerClass are copied
							// separately, and the tracks come only from the four resource arrays.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);
							if (this.expander != null) {
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);
								this.expander.title = playlist.title;
								this.expander.category = playlist.category;
								this.expander.description = playlist.description;
								this.expander.version = playlist.version;
								this.expander.ownerClass = playlist.ownerClass;
								expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A second check after the build catches a CANCEL that arrived during
					// expansion; a playlist built by then is discarded.
					if (cancelled || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						// EXPANDED is set and broadcast before any save, so a failed save produces
						// an ERROR broadcast after PLAYLIST_EXPANDED.
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio239181_PlaylistManager.this.loadedPlaylist = expanded;
							broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding && expanded != null) {
							this.savePlaylist(expanded, filename);
						}
					}else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is shared at that moment; with none loaded,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = Audio239181_PlaylistManager.this.loadedPlaylist;
				String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
				this.savePlaylist(playlist, filename);
			}else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.action.CANCEL".equals(action)) {
			
			}
		}
	}
	
	/**
	 * Stores a new loader in the field so a cancel can reach it, then returns a playlist only for
	 * a completed, fresh read and null otherwise, leaving the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
	            // The time is taken before reading, so time spent reading does not count toward
	            // the file's age.
	            long nowMilliseconds = System.currentTimeMillis();
	            this.loader.read(this, filename);
	            // A cancelled or failed read returns null; a cancelled one leaves the status at LOADING.
	            if (loader.isCancelled() || loader.hasFailed()) {
	            	if (!loader.isCancelled()) this.setStatus(PlaylistStatus.ERROR_LOADING);
	            	
	            }else {
	            	long ageMilliseconds = nowMilliseconds - loader.timestamp;
	            	// A limit of 0 or less accepts any age. Otherwise the age must lie in
	            	// 0..limit: a limit of 86400000 ms and a timestamp 90000000 ms old give STALE,
	            	// and a timestamp in the future also gives STALE.
	            	if (maxAgeMilliseconds <= 0 || 
	            			(ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)
	            	) {
		            	playlist = this.loader.createPlaylist(this);
		            	this.setStatus(PlaylistStatus.FRESH);
	            	}else {
	            		this.setStatus(PlaylistStatus.STALE);
	            	}
	            }
			} catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
    			e.printStackTrace();
    			this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader held in the field, which is the loader onDestroy checks
	 * while status is SAVING; a bad argument or a failed write both end in a single ERROR_SAVING
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedSuccessfully = false;
		if (playlist != null && filename != null && !("".equals(filename))) {
    		this.setStatus(PlaylistStatus.SAVING);
    		this.loader = new Playlist.PlaylistLoader(playlist);
    		if (this.loader != null) {
    			try {
		    		this.loader.write(this, filename);
		    		this.setStatus(PlaylistStatus.SAVED);
		    		savedSuccessfully = true;
		    		Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
		    		this.broadcastManager.sendBroadcast(broadcastIntent);
		    	}catch (IOException e) {
		    		e.printStackTrace();
		    	}
    		}
    	}
		
    	if (!savedSuccessfully) {
    		this.setStatus(PlaylistStatus.ERROR_SAVING);
    		this.broadcastError(filename, null);
    	}
	}
	
	/**
	 * Uses commit, which writes synchronously, so a getStatus call from another component right
	 * after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager",
				MODE_PRIVATE
		);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted status, so callers need no running service instance; UNKNOWN is returned
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = ctx.getSharedPreferences(
				"com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager",
				MODE_PRIVATE
		);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return ( Audio239181_PlaylistManager.getStatus(ctx) == PlaylistStatus.EXPANDING );
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio239181_PlaylistManager.getStatus(ctx);
		return ( status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING );
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio239181_PlaylistManager.getStatus(ctx);
		return ( status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * MAX_AGE_MILLISECS of 0 removes the age limit in onHandleIntent, so a load from this intent
	 * never ends as STALE.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(
				"com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.action.LOAD",
				null,
				ctx,
				Audio239181_PlaylistManager.class
		);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); //never too old
		return intent;
	}
	
	/**
	 * STATUS carries the current status, such as CANCELLED_LOADING or ERROR_SAVING, so receivers
	 * can tell failures apart; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
}
