package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL
 * is acted on in onStartCommand on the main thread, so it can interrupt work already running. The
 * current status is mirrored in SharedPreferences so other components can read it through
 * getStatus.
 */
public class Audio239930_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives service instances. It is replaced only after a successful load or
	 * expand, just before the matching broadcast.
	 */
	private static Playlist currentPlaylist;	// current playlist in memory
	
	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread both
	 * touch these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;		// current status
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Set on the main thread by CANCEL and read on the worker thread after loading and expanding.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	
	public Audio239930_PlaylistManager() {
		super("Audio239930_PlaylistManager");
	}
	
	
	/**
	 * Stores the playlist object in memory
	 * We use a static to ensure only one instance is ever in memory
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Retrieves the current playlist object stored in memory
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	@Override
	/**
	 * Called when the service is started
	 */
	public void onCreate() {
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	/**
	 * Called when the service is stopped
	 */
	public void onDestroy() {
		// A loader is not marked cancelled while a save is under way, so stopping the service does
		// not cut off a save.
		if(this.status != PlaylistStatus.SAVING &&
				playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting()))
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		

		// The expander is cancelled while it is pending or running, so its isCancelled check in
		// onHandleIntent takes the cancelled path.
		if(this.expander!= null && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();
		
		super.onDestroy();
	}
	
	
	@Override
	/**
	 * handles start commands
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if(intent != null) {
			action = intent.getAction();			
			// Cancellation has to happen here because onHandleIntent runs queued intents in order
			// and would reach CANCEL only after the running job ends.
			if("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if(playlistFile != null)
					this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if(this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		}
		
		// The intent is still queued, including CANCEL, and onHandleIntent ignores it there.
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	/**
	 * This is the main processing method called for each intent sent to the service
	 * @param intent	The intent received
	 */
	protected void onHandleIntent(Intent intent) {
		String filename,
			action;

		if(intent != null) {
			action = intent.getAction();
			
			// Playlist Loading
			if("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours. createLoadIntent sends 0, which turns
				// the staleness check off.
				long maxAge = intent.getLongExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if(filename != null && !"".equals(filename)) {
					// load the playlist
					playlist = loadPlaylist(filename, maxAge);
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// if this operation was cancelled or if the playlist file was cancelled report the cancellation and return
				if(this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);					
					return;
				}

				// If the playlist was successfully loaded then notify otherwise send error
				if(playlist != null) {
					// notify application that playlist loaded if there was no error
					if(playlist != null) {
						// Notify Audio Service that this playlist was loaded so it can initialize itself
						AudioService.onPlaylistLoaded(playlist);
						
						Intent i = new Intent();
						i.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is assigned before the broadcast, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(i);
					}
				}
				else {
					Intent i = new Intent();
					i.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS is whatever loadPlaylist last set, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", this.status.name());
					i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(i);
				}
			}
			
			
			// Playlist Expanding
			else if("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				String id = null;
				
				Playlist playlist = null,
						oldPlaylist = currentPlaylist;
				
				if(oldPlaylist != null)
					id = oldPlaylist.id;
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
					return;
				}
				
				// These ids default to 0 when missing. All four must name string-array resources,
				// or getStringArray throws Resources.NotFoundException.
				int filesId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", 0),
					titlesId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0),
					descriptionsId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
					trackTypesId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
				// Only an empty filename is excluded here. A null filename still gets through, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				String[] files, titles, descriptions, trackTypes;

				if(this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else if(oldPlaylist != null) {
					Resources resources = this.getResources();
					if(resources != null) {
						
						// set up the expansion
						this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.timestamp);
						if(this.expander != null) {
							files = resources.getStringArray(filesId);
							titles = resources.getStringArray(titlesId);
							descriptions = resources.getStringArray(descriptionsId);
							trackTypes = resources.getStringArray(trackTypesId);
							
							// carry the playlist properties over to the expansion
							Playlist.PlaylistExpander expander = this.expander;
							expander.title = oldPlaylist.title;
							expander.author = oldPlaylist.author;
							expander.description = oldPlaylist.description;
							expander.version = oldPlaylist.version;
							expander.ownerClass = oldPlaylist.ownerClass;
							
							// Expand playlist
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// If this operation was cancelled just exit now
				if(this.cancelled || (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				
				// If the playlist was successfully expanded then notify otherwise send error
				else if(playlist != null) {
					// notify that we are done
					this.setStatus(PlaylistStatus.EXPANDED);
					
					// Notify Audio Service that this playlist was expanded so it can update itself
					AudioService.onPlaylistExpanded(playlist);
					
					// notify application that playlist expanded if there was no error
					if(playlist != null) {
						Intent i = new Intent();
						i.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(i);
					}
			
					// Save the expanded playlist if directed
					if(saveAfterExpanding)
						this.savePlaylist(playlist, filename);
					return;
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);					
					return;
				}
			}
			
			// Playlist Saving
			else if("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.action.SAVE".equals(action)) {
				filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
				this.setStatus(PlaylistStatus.SAVING);
				// With no playlist in memory, or with a null or empty filename, this ends in
				// ERROR_SAVING.
				this.savePlaylist(currentPlaylist, filename);				
			}
			
			// Cancellation is handled in onStartCommand
			else if("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	
	/**
	 * Loads the playlist from a file
	 * @param playlistFile
	 * @param maxAgeMillis
	 * @return The loaded playlist or null if it was not loaded
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
		// Returns null on stale, missing, unreadable, cancelled or failed files. The
		// reason is left in status for the caller to broadcast.
		Playlist playlist = null;
		
		this.playlistFile = new Playlist.PlaylistLoader();
		if(this.playlistFile != null) {
			try {
				long current = System.currentTimeMillis(),
						age;
				this.playlistFile.read(this, playlistFile);
				if(!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
					// Example: maxAgeMillis 86400000 and a file modified 25 hours ago gives age
					// 90000000, so the file is STALE and not loaded. A negative age, from a future
					// timestamp, also counts as stale.
					age = current - this.playlistFile.timestamp;
					
					// check if playlist file is stale
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						this.setStatus(PlaylistStatus.STALE);
					// process fresh playlist file
					else {
						playlist = this.playlistFile.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
				else if(this.playlistFile.hasFailed())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException ex) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex) {
				// Any IOException other than FileNotFoundException ends as ERROR_LOADING.
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Saves a playlist to a file
	 * @param playlist
	 * @param playlistFile
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {
		// Every path except a successful save falls through to the ERROR_SAVING broadcast below.
		if(playlist != null && playlistFile != null && !"".equals(playlistFile)) {
			// save resulting playlist
			this.setStatus(PlaylistStatus.SAVING);			
			this.playlistFile = new Playlist.PlaylistLoader(playlist);
			if(this.playlistFile == null)
				return;
			
			try {
				this.playlistFile.write(this, playlistFile);
				
				// set playlist status to saved
				this.setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", playlistFile);
				broadcaster.sendBroadcast(i);
				return;
			} catch(IOException ex) {
				ex.printStackTrace();
			}
		}
		
		// set playlist status to error
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		// The failing filename goes out as an extra, even when it is null or empty.
		broadcastError(playlistFile, null);						
	}
	
	
	/**
	 * This sets a playlist state object and saves it in SharedPreferences
	 * for the entire application to know about
	 * @param status	The new status of the playlist
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads this.status. commit() writes
		// synchronously, so getStatus sees the new value once this returns.
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}	
	
	
	/**
	 * This gets the playlist state
	 * @param context		The application context
	 * @return	PlaylistStatus	The playlist state or UNKNOWN if it is not yet set
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus state = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			state = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return state;
	}
	
	
	/**
	 * This checks the state of the playlist and returns whether it is EXPANDING
	 * @param context		The application context
	 * @return	boolean		TRUE if we are currently expanding the playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * This method check whether the playlist is currently loading or expanding
	 * @param context	The application context
	 * @return	TRUE if we are currently loading or expanding the playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = getStatus(context);
		
		return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
	}	
	
	
	/**
	 * This method check whether the playlist is currently saving or expanding
	 * @param context	The application context
	 * @return	TRUE if we are currently saving or expanding the playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = getStatus(context);
		
		return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Creates an intent that will cause the playlist manager to start loading a playlist
	 * @param context	The current context
	 * @param playlistFilename	Filename of the playlist to load
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.action.LOAD", null, context, Audio239930_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", playlistFilename);
		// A max age of 0 loads the file whatever its age. Omitting this extra would apply the
		// 24-hour default.
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	
	/**
	 * Broadcasts a message to the application that there is an error
	 * @param filename		Optional playlist filename that is associated with this error
	 * @param playlistId	Optional id of the playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus before this so that STATUS carries the reason.
		i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", this.status.name());
		if(filename != null)
			i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(i);
	}
	
	
	/**
	 * @return The action prefix used by this class
	 */
	public static String getActionPrefix() {
		// Every action string in this class starts with this prefix. The extra keys use a
		// different prefix.
		return "com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.";
	}
}
