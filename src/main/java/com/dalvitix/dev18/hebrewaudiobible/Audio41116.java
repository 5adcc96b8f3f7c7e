/*
 * Runs the audio playlist screen: it builds the playlist straight from four resource arrays, or,
 * when those arrays need expanding, through the Audio41116_PlaylistManager service, which reports
 * by local broadcast and hands the result back through its static getCurrentPlaylist. In onStart
 * it binds AudioService for playback and AudioCacheService for downloads and registers four local
 * receivers; onStop saves, unbinds and unregisters them, so service callbacks and broadcasts reach
 * the screen only while it is started. Playback state flows back through AudioServiceReceiver and
 * a one-second progress runnable into the seek bar, time labels and play/pause buttons. Each row's
 * context menu can offer track info, ringtone sounds, sharing and cache downloads, with permission
 * checks chained through dialogs and activity results.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own listener for the
 * playlist adapter, which calls populateContextMenu when a row is long-pressed and onTrackSelected
 * when a row is chosen.
 */
public class Audio41116 extends AndromoActivity 
	implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener {

	/**
	 * Ids for the managed dialogs opened with showDialog: the progress dialog starts the info
	 * fetch in onPrepareDialog, and the fetch's result opens the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * ringtone request that was waiting for that grant.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	@Override
	protected final boolean checkActivityState() {
		// Delegates to the static activityState, which is shared by every instance of this
		// activity.
		return activityState.check(this, "none");
	}
	
	@Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
	@Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio41116_activity_title);
    }
    
	@Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }
    
	@Override
	protected final String getActivityType() {
		return "Audio";
	}
	
    /**
     * Only set by applyColors when it gets a background color other than -1; it then tints the
     * music controls bar.
     */
    private int controlsBackgroundColor;
    
    /**
     * True from onServiceConnected until onStop; serviceBinding covers the gap between bindService
     * and the connection, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;     
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from the binder's serviceReference in onServiceConnected and dropped in onDestroy;
     * most paths test it for null because it stays null until the asynchronous bind completes.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistManagerReceiver;
 
    private AudioCacheService audioCacheService;
    /**
     * Holds bindService's return value, so a bind that could not be made leaves it false and
     * onStop does not try to unbind.
     */
    private boolean cacheBound;
    
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private LocalBroadcastManager broadcastManager;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
    private boolean retainingInstance;
    /**
     * True when the track arrays must be expanded by the playlist manager; it selects the load,
     * save and refresh paths and is carried across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView or onServiceConnected plays track 0 once both the playlist
     * and the service are ready, then clears it.
     */
    private boolean pendingPlaylistStart;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start, -1 meaning none; whichever of
     * onServiceConnected and refreshPlaylistView first sees both the playlist and the service uses
     * it and resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * The playlist shown in the list; it is replaced by the manager's playlist on LOADED or
     * EXPANDED broadcasts, or by the service's own object when that one is the same playlist.
     */
    private Playlist currentPlaylist;
    private CacheRefreshTask cacheTask;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * with the instance state and compared against the no_track string to decide when to refresh
     * or blank the title.
     */
    private String statusText;
    /**
     * Records that the refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu starts it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; only expandable playlists set it.
     */
    private boolean needRefreshAction;
	
    /**
     * These four flags gate both the context menu entries and their handlers in
     * onContextItemSelected, so an entry is neither offered nor acted on while its flag is false.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShareItem = true;
    
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
  
    private boolean showShareAction = true;
	private MenuItem refreshMenuItem;
  
    private boolean titleBlinkState = false;
    /**
     * Each tick flips the current-time label between visible and invisible; while titleBlinkState
     * is false the next tick hides it, so a paused track's time blinks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    	@Override
    	public void run() {
    		if (currentTimeView != null) {
    			if (titleBlinkState) {
    				currentTimeView.setVisibility(View.VISIBLE);
    			} else {
    				currentTimeView.setVisibility(View.INVISIBLE);
    			}
    			titleBlinkState = !titleBlinkState;
    		}
    	}
    });
    
	/**
	 * Created on the thread that builds the activity, the main thread, so background results
	 * posted to it can touch views.
	 */
	private final Handler handler = new Handler();
	
    /**
     * Polls the service for the playback position; -1 means the service has none, which shows
     * "0:00". It reposts itself after 1000 ms only while the service is playing, so the loop ends
     * by itself on pause or stop and updateControls restarts it.
     */
    private Runnable progressRunnable = new Runnable() {
    	@Override
    	public void run() {
    		if (audioService != null) {
    			if (seekBar != null) {
					int position = audioService.getCurrentPosition();
    				if (position != -1) {
    					seekBar.setProgress(position);
    					setCurrentTime(TimeFormatter.format(position));
    				} else {
    					seekBar.setProgress(position);
    					setCurrentTime("0:00");
    				}
    				
        			if (audioService.isPlaying()) {
        				seekBar.postDelayed(progressRunnable, 1000L);
        			}
    			}
    		}
    	}
    };
    
	@Override
	public final void refreshAds() {
		super.refreshAds();

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Local broadcasts stay inside this app; the same manager registers and unregisters every
		// receiver in onStart and onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio41116_activity_title);

	    // The music controls live in a ViewStub that is inflated here from music_controls; if
	    // inflation yields no view the stub is hidden.
	    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);		
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
		    // With View.NO_ID the inflated controls keep the id from their own layout instead
		    // of taking the stub's.
		    musicControlsStub.setInflatedId(View.NO_ID);
		    View musicControls = musicControlsStub.inflate();
		    if (musicControls == null) {
		    	musicControlsStub.setVisibility(View.GONE);
		    }
	    }
	    
		// Play and pause are kept in fields because setPlayButtonsVisible swaps their visibility;
		// the other buttons only need a click listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		  
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
	    
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The rows' count changes do not alter the RecyclerView's own size, which lets it skip
		// relayout of itself on adapter changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean gettingInfo = false;
		
		// Restores what onSaveInstanceState wrote under the same keys; a non-null pendingItem
		// means a track-info fetch was running, which is noted in gettingInfo.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			// -1 means no ringtone request is waiting; restoring these lets
			// onRequestPermissionsResult and onActivityResult finish a request started before
			// recreation.
			pendingPermissionCode = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingItemIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
		}

		Intent startIntent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreating the screen after
		// rotation does not start the track again.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		
		pendingPlaylistStart = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file, and a
		// plain one is built here at once. With info showing or being fetched the max age is 0
		// instead of one day, AlarmManager.INTERVAL_DAY or 86,400,000 ms.
		if (!Audio41116_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio41116_track_types, R.array.Audio41116_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = 0L;
				if (!showingTrackInfo && !gettingInfo) {
					maxAgeMillis = AlarmManager.INTERVAL_DAY;
				}
				// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
				// latter makes the receiver call expandPlaylist.
				loadPlaylistFile(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				// expandPlaylist uses the same id, so both paths yield playlists with one identity
				// for isSamePlaylist comparisons with the service.
				pe.id = "Audio41116/playlist_351664_214224_41116";
				pe = pe.addTracks(this, R.array.Audio41116_track_files, R.array.Audio41116_track_titles, R.array.Audio41116_track_descriptions, R.array.Audio41116_track_types);
				pe.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Modes come from the player preferences, so shuffle and repeat choices carry over
				// between launches.
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.ownerClass = getClass().getName();
				currentPlaylist = pe.build();
				// Creates or updates the adapter now, since no manager broadcast will arrive for a
				// playlist built in place.
				refreshPlaylistView();
			}
		} else {
			// The manager is already loading or expanding, so no second request is sent; the
			// pending broadcast will deliver the playlist. Only a fresh start needs to recompute
			// the expandable flag, as saved state already holds it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio41116_track_types, R.array.Audio41116_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio41116_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

	    // Hardware volume keys adjust the music stream while this screen is in front, even when
	    // nothing is playing.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	    	rotation = display.getRotation();
	    }
		// -1 asks applyThemeColors to take the active color from the toolbar theme.
		applyThemeColors(-1);
    }
 
    /**
     * Tints used until applyThemeColors derives them from the theme; activeColor marks playing
     * controls and enabled modes, inactiveColor marks modes that are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    
    /**
     * When primaryColor is -1 the active color comes from the toolbar theme, and a missing theme
     * (resource id 0) keeps the previous value. The inactive color is derived from the toolbar
     * colors and the active color, or equals the active color when there is no toolbar theme.
     */
    private void applyThemeColors(int primaryColor) {
		// -1 means: take the color from the toolbar theme
	    if (primaryColor == -1) {
		    int themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		    if (themeRes != 0) {
		    	activeColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, themeRes));
		    }
	    } else {
	    	activeColor = primaryColor; 
	    }
	    
		inactiveColor = activeColor; 
	    int themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
	    if (themeRes != 0) {
	    	inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, themeRes), activeColor);
	    }
 
	    ImageView playButton = (ImageView)findViewById(R.id.play);
	    if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
	    if (pauseButton != null) {
	    	pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    TextView title = (TextView)findViewById(R.id.track_title);
	    if (title != null) {
	    	title.setTextColor(activeColor);
	    }

	    TextView currentTime = (TextView)findViewById(R.id.time_current);
	    if (currentTime != null) {
	    	currentTime.setTextColor(activeColor);
	    }
	   
	    ImageView prevButton = (ImageView)findViewById(R.id.prev);
	    if (prevButton != null) {
	    	prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    ImageView nextButton = (ImageView)findViewById(R.id.next);
	    if (nextButton != null) {
	    	nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
	    if (indicatorShuffle != null) {
	    	// Shuffle and repeat indicators start with the inactive tint; updateShuffleIcon and
	    	// updateRepeatIcon switch them to the active tint when their mode is on.
	    	indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
	    if (indicatorRepeat != null) {
	    	indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    TextView totalTime = (TextView)findViewById(R.id.time_total);
	    if (totalTime != null) {
	    	totalTime.setTextColor(activeColor);
	    }
    }
    
    @Override
    protected final void applyColors(int bgColor, int primaryColor) {
    	// A background color of -1 leaves the controls background as it is, while the primary
    	// color is still applied.
    	if (bgColor != -1) {
    		controlsBackgroundColor = bgColor;
		    LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
		    if (layout != null) {
				layout.setBackgroundColor(controlsBackgroundColor);
		    }
    	}
    	
    	applyThemeColors(primaryColor);
    }
 
	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
    
    private PlayerType playerMode = PlayerType.STREAM;
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Read on each start, so a change made in the preferences takes effect when the screen
    	// returns.
    	playerMode = PodcastPreferences.getPlayerType(this);
     	
		// serviceBinding blocks a second bindService while the first connection is still pending.
		// Both flags are cleared in onStop.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
	   	
		// Each receiver is registered only when its field is null; onStop nulls the fields after
		// unregistering, so each start registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter managerFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio41116.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41116.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41116.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
			}
		}
		
		// The cache service is started so that downloads outlive this screen, and bound to take
		// its requests; its broadcasts refresh the rows, which show each track's cache state.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}
		
		// Runs before the service is connected, so it first shows the no-track state;
		// onServiceConnected calls it again once audioService is set.
		updateControls();
    }

    @Override
    protected void onRestart() {
    	super.onRestart();

    	// Only expandable playlists need work on restart: an EXPANDED status from the manager
    	// triggers a new expansion, and a SAVED status reloads the file with a one-day max age.
    	// Other statuses leave the playlist as it is.
    	if (playlistExpandable) {
    		AdManager.refresh();
    		
    		PlaylistStatus status = Audio41116_PlaylistManager.getStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    			return;
    		}
    		if (status == PlaylistStatus.SAVED) {
    			loadPlaylistFile(AlarmManager.INTERVAL_DAY);
    		}
    	}
    }
    
    private int rotation = -1;
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }
    
    @Override
    protected void onPause() {
    	// Runs before stopping so the scroll position and player state are in the preferences
    	// before the screen can be killed.
    	super.onPause();
    	 
    	savePlaylistPosition();
    	retainingInstance = false;
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	
    	// Writes the playlist back so its file matches what is shown; it is skipped while the
    	// manager is saving or expanding, since that work will write the file itself.
    	if (playlistExpandable && !Audio41116_PlaylistManager.isSavingOrExpanding(this)) {
	    	savePlaylist();// keep playlist in sync
    	}
    	
    	// cancel pending tasks
    	if (cacheTask != null) {
    		cacheTask.cancel(true);
    		cacheTask = null;
    	}
    	
    	// unbind services and remove listeners
    	if (serviceBound || serviceBinding) {
    		unbindService(audioConnection);
    		serviceBound = false;
    		serviceBinding = false;
    	}
    	
    	// Unregistering here pairs with the registration in onStart; the null fields let the next
    	// onStart register fresh receivers.
    	if (audioServiceReceiver != null) {
    		broadcastManager.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}

    	if (setRingtoneReceiver != null) {
    		broadcastManager.unregisterReceiver(setRingtoneReceiver);
    		setRingtoneReceiver = null;
    	}
    	
    	if (playlistManagerReceiver != null) {
    		broadcastManager.unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
    	}
    	
    	if (cacheBound) {
    		unbindService(cacheConnection);
    		cacheBound = false;
    	}
    	
    	if (audioCacheServiceReceiver != null) {
    		broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
    		audioCacheServiceReceiver = null;
    	}
    	
    	// release references to views that we fetched from the layout
    	trackTitleView = null;
    	seekBar = null;
    	
		// Also clears startProgressWhenReady, so a restart does not begin an animation for work
		// that is no longer tracked.
		stopRefreshAnimation();
    }
    
    @Override
    protected void onDestroy() {
    	// A running info task is cancelled so its result does not post dialogs to a destroyed
    	// screen.
    	if (pendingInfoTask != null) {
    		pendingInfoTask.cancel(true);
    		pendingInfoTask = null;
    	}
    	pendingItem = null;
    	audioService = null;
 
    	// The blink timer is stopped before super.onDestroy, so no tick touches the label of a
    	// destroyed screen.
    	blinkTimer.stop();
    	super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Set when a configuration change keeps the instance; onPause clears it again.
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

    	// The pending item is stored only while a fetch is running, so onCreate can tell an
    	// interrupted fetch from none.
    	if (pendingItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	outState.putString("LastBad7Html", lastInvalidInfoUrl);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the open info dialog and restored by
    	// refreshTrackInfoViews after recreation.
    	if (showingTrackInfo && trackInfoView != null) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    			trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    	outState.putInt("PendingPermissionType", pendingPermissionCode);
    	outState.putInt("PendingPermissionTrack", pendingItemIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
		
    private Toast toast = null;
    
    /**
     * One Toast object is reused, so a quick series of messages replaces the shown text instead of
     * queueing several toasts; null or empty messages are ignored.
     */
    private void showToast(String message) {
    	if (message == null || message.length() <= 0) {
			return;
    	}
    	
    	if (toast == null) {
    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    	}
    	if (toast != null) {
    		toast.setText(message);
    		toast.show();
    	}
	}
    
    private static boolean appFlag = true;
    
    /**
     * Static, so every instance of this activity shares one state object for checkActivityState.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();     
    
    /**
     * Background task that brings each track's cache record in line with the files on disk and
     * with what the service is playing. The activity field must be set before execute, as
     * doInBackground reads the playlist and both services through it. The result is a Boolean
     * telling whether any record changed.
     */
    final class CacheRefreshTask extends AsyncTask {
    	Audio41116 activity;
		
		@Override
		protected final void onCancelled() {
        }
         
        @Override
		protected final void onPostExecute(Object result) {
			Boolean itemsChanged = (Boolean)result;
			
			// Rows are redrawn only for a finished, uncancelled run that changed something,
			// because the displayed cache state comes from those records.
			if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
        }
 
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dataChanged = false;
			
			// Without a cache service or a playlist there is nothing to reconcile and the result
			// is false.
			if (activity.currentPlaylist != null && activity.audioCacheService != null) {
	            boolean cacheEnabled = CacheSettings.isEnabled();
	            boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
	            
	            // With the service connected, play states are reconciled too; the current track
	            // counts only when the service holds this same playlist, otherwise an empty item
	            // is compared so no row matches.
	            if (activity.audioService != null) {				
	        		boolean foundCurrent = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
	        		AudioItem currentTrack = foundCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
	        		
					int trackCount = activity.currentPlaylist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = activity.currentPlaylist.getItem(i);
						if (track != null) {
							String uri = track.source;
							boolean activeTrack = track.isSameItem(currentTrack);
							
		 					if (activity.audioCacheService.isLoaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A record marked saved whose file is gone, or saved while caching
								// is disabled, loses its saved mark. For example, a downloaded
								// file deleted outside the app makes the row fall back to not
								// downloaded and sets dataChanged.
								if (cacheItem.saved) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setSaved(uri, false);
										dataChanged = true;
		 							}
		 						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
		 								activity.audioCacheService.setSaved(uri, true);
									} else {
		 								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
									}
		 							dataChanged = true;
		 						}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a queued remote file starts downloading;
								// live streams and non-downloadable items are left queued.
								if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {									
	 								if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.source);
	 								}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!foundCurrent || !activeTrack)) {
									// stale play status
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
		 							dataChanged = true;
								}
							}
		 					
	 						// The service's current track gets its live state: STREAMING or
	 						// PLAYING while playing, PAUSED when paused. A current track that is
	 						// neither playing nor paused is skipped and not counted as a change.
	 						if (foundCurrent && activeTrack) {
		 						if (activity.audioService.isPlaying()) {
		 							if (activity.audioService.isStreaming()) {
		 								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
		 							} else {
		 								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
			 						}
		 						} else {
		 							if (!activity.audioService.isPaused()) {
		 								continue;
		 							}
			 						activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
		 						}
	 							dataChanged = true;
		 					}
						}
	        		}
				} else {
					// Without the service only the saved and downloaded marks are reconciled, by
					// the same rules as above.
					int trackCount = activity.currentPlaylist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
	        			AudioItem track = activity.currentPlaylist.getItem(i);
						if (track != null) {
							String uri = track.source;
		 					if (activity.audioCacheService.isLoaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.saved) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
		 							}
									activity.audioCacheService.setSaved(uri, false);
		 						} else {
		 							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
		 								continue;
		 							}
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
		 								activity.audioCacheService.setSaved(uri, true);
									} else {
		 								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
									}
		 						}
	 							dataChanged = true;
		 					}
						}
					}
	            }
	  		} else if (activity.currentPlaylist != null) {
	  			AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean(dataChanged);
        }
    }
    
    private ServiceConnection audioConnection = new ServiceConnection() {

    	// Keeps the playlist the service already plays when it is this same playlist, and
    	// otherwise gives the service ours without starting it. A service holding a different
    	// non-empty playlist is left as it is until the user plays a track here.
    	@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateControls();
            
            // A paused track of this playlist makes the time label blink, matching the Paused
            // broadcast handling.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
            	startTitleBlink();
            }
            if (currentPlaylist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// service already has a playlist, check to see if it's the same
					if (currentPlaylist.isSamePlaylist(serviceList)) {
						// Adopting the service's object keeps its current index and shuffle order,
						// so the list shows what is really playing.
						currentPlaylist = serviceList;// use the list from the service, and don't auto play it
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// set the service to our playlist, don't auto play it
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}
            	
            	// The autoplay track starts only when the service is stopped, or paused on another
            	// playlist, so a track already playing here is not restarted. For example,
            	// AutoPlayTrack 3 with the service paused on another playlist plays track 3.
            	if (autoPlayIndex >= 0) {
            		if (audioService.isStopped() || (audioService.isPaused()
            				&& !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
            			playTrack(autoPlayIndex);
            		}
            		autoPlayIndex = -1;
            		pendingPlaylistStart = false;
            	} else if (pendingPlaylistStart) {
            		playTrack(0);
            		pendingPlaylistStart = false;
            	}
			}

        	// Icons are refreshed after the connection because getRepeatMode and getShuffleMode
        	// may fall back to the service's modes.
        	updateModeIcons();
        }

    	@Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {

    	@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service is pointed at the shared cache file, and the
            // per-screen file name is passed to mergeAndDeleteCache.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio41116_cache.dat");
        }

    	@Override
        public void onServiceDisconnected(ComponentName className) {
            // A lost connection clears cacheBound so onStop does not unbind it.
            cacheBound = false;
            pendingInfoLoader = null;
        }
    };
    
    private void savePlaylist() {
		// The playlist travels through the manager's static field, not the intent, so it is set
		// before startService; the service handles the intent later on the main thread.
		Intent pmIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41116.PlaylistManager.action.SAVE", null, this, Audio41116_PlaylistManager.class);
		pmIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41116_playlist.json");
		Audio41116_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(pmIntent);
    }

	/**
	 * Seeds the manager with a playlist carrying this screen's id, modes and owner but no added
	 * tracks, and passes the ids of the four track arrays to expand. With SAVE_AFTER_EXPANDING the
	 * manager also saves the result, and PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends the
	 * refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent exService = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41116.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41116_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.id = "Audio41116/playlist_351664_214224_41116";
		pe.loadMode = Playlist.LoadMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClass = getClass().getName();
		Audio41116_PlaylistManager.setCurrentPlaylist(pe.build());
		exService.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41116_track_files);
		exService.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41116_track_titles);
		exService.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41116_track_descriptions);
		exService.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41116_track_types);
		exService.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41116_playlist.json");
		exService.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(exService);
		
		startRefreshAnimation();
	}
    
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row index saved by savePlaylistPosition in the activity's preferences (0 if none).
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}		
				
		if (recyclerView.getAdapter() == null) {
		    recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio41116));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// auto play only if the service isn't playing the same playlist 
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				if (!pendingPlaylistStart) {
					return;
				}
				boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			pendingPlaylistStart = false;
		}
	}
	
	@Override
	public final void onTrackSelected(int menuItemIndex) {
		// A negative index from the adapter means no valid row and is ignored.
		if (menuItemIndex < 0) {
			return;
		}
		
		playTrack(menuItemIndex);
    	
        getEventName();
        getString(R.string.Audio41116_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41116");
	}
	
	/**
	 * Marks the track current in the shown playlist, hands the playlist to the service with no
	 * resume, and asks it to play through a start intent carrying TRACK_INDEX. The adapter's row
	 * index must match the playlist index, since the track is looked up through the adapter.
	 * Without a service nothing is sent.
	 */
	private void playTrack(int menuItemIndex) {
		if (currentPlaylist != null) {
	    	currentPlaylist.setCurrentIndex(menuItemIndex);
		}
    	
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem)adapter.getItem(menuItemIndex) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", menuItemIndex);
			startService(startIntent);
			
			// A null title view makes updateControls take the new track's title from the service.
			trackTitleView = null;
			// If the binding was lost, the screen binds again and leaves the control update to
			// onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	/**
	 * A named preferences file holds the shuffle and repeat modes, separate from getPreferences,
	 * which holds the list position and player state of this activity.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);		
	}
	
	/**
	 * Applies the mode to the service, the shown playlist, the icon and the saved preferences, in
	 * that order; commit writes synchronously, so getRepeatMode sees the new value right away. The
	 * toast shows only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (currentPlaylist != null) {
   			currentPlaylist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);
		
		SharedPreferences settings = getPlayerPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}
	
	/**
	 * Enabling shuffle reshuffles the shown playlist. The service's playlist is shuffled only when
	 * it does not have the same items as the shown one, or when there is no shown playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
		if (currentPlaylist != null) {
   			currentPlaylist.shuffleMode = shuffleMode;
   			
   			// set shuffled order for the displayed playlist
   			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
   				currentPlaylist.shuffle();
   			}
   		}

		Playlist playlist = audioService != null ? audioService.getPlaylist() : null; 
   	   	if (playlist != null) {
   			playlist.shuffleMode = shuffleMode;
   			
   			// set shuffled order in a playing playlist
   			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
   				if (currentPlaylist != null ? !playlist.hasSameItems(currentPlaylist) : true) {
   					playlist.shuffle();
   				}
   			}
   	   	}

		updateShuffleIcon(shuffleMode);
		
		SharedPreferences settings = getPlayerPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}
	
	private final String REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * The stored name wins; a missing key yields OFF, and a stored name that matches no mode makes
	 * valueOf throw IllegalArgumentException. The playlist, service and OFF fallbacks apply only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode rmode = null;
		SharedPreferences settings = getPlayerPrefs();
		if (settings != null) {
			rmode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (rmode == null) {
			if (currentPlaylist != null) {
				rmode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				rmode = audioService.getRepeatMode();
			} else {
				rmode = Playlist.RepeatMode.OFF;
			}
		}
		return rmode;
	}
	
	private final String PLAYLIST_MODE = "PLAYLIST_MODE";
	
	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default for a missing key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode smode = null;
		SharedPreferences settings = getPlayerPrefs();
		if (settings != null) {
			smode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (smode == null) {
			if (currentPlaylist != null) {
				smode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				smode = audioService.getShuffleMode();
			} else {
				smode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return smode;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION, as with an
	 * empty list), together with the playlist's player state and current track.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int listIndex =  layoutManager.findFirstCompletelyVisibleItemPosition(); 
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
	    			editor.putInt("listIndex", listIndex);
	    			if (currentPlaylist != null) {
	    				editor.putString("playerState", currentPlaylist.playerState.name());
	    				editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
	    			}
					editor.commit();
	    		}
			}			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareAction) {
			MenuItem shareItem =  menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// An animation requested before the menu existed starts now, since refreshMenuItem was
			// null at the time.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.addCommonMenuItems(inflater, menu);
	}
    
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
	    	SubMenu shuffleMenu = shuffleItem.getSubMenu();
	    	if (shuffleMenu != null) {
	        	int menuItemId;
	        	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	        		menuItemId = R.id.shuffle_mode_off;
	        	} else {
	        		menuItemId = R.id.shuffle_mode_on;
	        	}
	        	
	        	MenuItem menuItem = shuffleMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
	    	}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
	    	SubMenu repeatMenu = repeatItem.getSubMenu();
	    	if (repeatMenu != null) {
	        	int menuItemId = R.id.repeat_mode_off;

	        	switch (getRepeatMode()) {
	        	case ONE_TRACK:
	        		menuItemId = R.id.repeat_mode_single;
	        		break;
	        	case ALL_TRACKS:
	        		menuItemId = R.id.repeat_mode_all;
	        		break;
	        	default:
	        		break;
	        	}
	        	
	        	MenuItem menuItem = repeatMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
	    	}
		}
		
		return super.onPrepareOptionsMenu(menu);
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
	    switch (item.getItemId()) {
	    // Shuffle entries leave handled false, so the base class also sees the selection; repeat
	    // entries act only when there is a playlist.
	    case R.id.shuffle_mode_on:
	    	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    	break;
	    case R.id.shuffle_mode_off:
	    	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    	break;
	    case R.id.repeat_mode_off:
	    	if (currentPlaylist != null) {
	    		setRepeatMode(Playlist.RepeatMode.OFF, null);
	    		handled = true;
	    	}
	    	break;
	    case R.id.repeat_mode_single:
	    	if (currentPlaylist != null) {
	    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    		handled = true;
	    	}
	    	break;
	    case R.id.repeat_mode_all:
	    	if (currentPlaylist != null) {
	    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    		handled = true;
	    	}
	    	break;
	    case R.id.refresh:
	    	// The scroll position is saved first so the rebuilt list can return to the same rows.
	    	savePlaylistPosition();
          	expandPlaylist();
        	
          	getEventName();
            getString(R.string.Audio41116_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio41116");
            Analytics.logEvent("Audio", "Refresh", null);
            
            handled = true;
	    	break;
	    case R.id.stop:
	    	if (audioService != null) {
	    		Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    		startService(stopIntent);
	    	}
	    	handled = true;
	    	break;
	    case R.id.goto_current_track:
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	handled = true;
	    	break;
	    // With a track in the service, the text is listening_to around the now-playing text
	    // (unless that is the no_track string), followed by the track's URL when it is a URL. For
	    // example, now-playing "X" with source S gives listening_to("X") + " " + S.
	    case R.id.share:
	   		String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
			   	String text = audioService.getNowPlayingText();
			   	if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
			   		shareText = getString(R.string.listening_to, text);
			   	}
			   	
			   	AudioItem track = audioService.getCurrentItem();
			   	if (track != null && track.isUrl()) {
		   			if (shareText.length() > 0) {
		   				shareText += " ";
		   			}
		   			shareText += track.source;	
			   	}
			} else {
				// Without a service track, the shown playlist's current item is described by
				// describeTrack, and an empty result falls back to the NowPlayingFormatter title.
				if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					shareText = describeTrack(currentPlaylist.getCurrentItem());
				}
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentIndex));
			}
			
	        Intent sendIntent = new Intent(Intent.ACTION_SEND);
	        sendIntent.setType("text/plain");
	        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	        startActivity(sendIntent);
	        
			handled = true;
	        break;
	    default:
	    	break;
	    }

	    return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is connected, a playlist is shown, and the service holds the same
	 * playlist; controls and broadcasts are tied to this check.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && 
				currentPlaylist != null && 
				currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}
	
	int currentIndex = -1;
	
	/**
	 * The group id picks the action and the item id carries the row index. The groups used here, 1
	 * to 4, 6, 11 to 13 and 19, must match the cases in onContextItemSelected. A row that
	 * isValidIndex rejects gets no entries at all.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int menuItemIndex) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(menuItemIndex)) {
			AudioItem item = currentPlaylist.getItem(menuItemIndex);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, as hasTelephony reports.
			if (allowRingtone && hasTelephony()) {
				menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) {
				menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (allowShareItem) {
				menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
			}
			
			// Remote files are downloaded to the audio cache (11 then plays it, 12 only
			// downloads), cancelled while queued or downloading (13) and deleted from it once
			// there (19).
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
				if (cacheItem.saved) {
					menu.add(19, menuItemIndex, 0, R.string.audio_context_menu_delete_download);
				} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, menuItemIndex, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(11, menuItemIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, menuItemIndex, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row index set in populateContextMenu, and -1 is left to the base
		// class.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {
		case 1:// set ringtone
			// Ringtone, notification and alarm requests all check the system write-settings grant
			// first; without it the grant is asked for and the request resumes from
			// onActivityResult.
			if (allowRingtone) {
				if (canWriteSettings()) {
					handleRingtoneRequest(1, index);
				} else {
					requestWriteSettings(1, index);
				}
			}
			break;
		case 2:// set notification sound
			if (allowNotificationSound) {
				if (canWriteSettings()) {
					handleRingtoneRequest(2, index);
				} else {
					requestWriteSettings(2, index);
				}
			}
			break;
		case 3:// set alarm sound
			if (allowAlarmSound) {
				if (canWriteSettings()) {
					handleRingtoneRequest(3, index);
				} else {
					requestWriteSettings(3, index);
				}
			}
			break;
		case 4:// share
			if (allowShareItem) {
				Intent shareIntent = null;
				if (currentPlaylist != null) {
					AudioItem track = currentPlaylist.getItem(index);
					if (track != null) {					   		
						String shareText = describeTrack(track);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentIndex));
						}
    					shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    				} else {
    					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    				}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6:// track info
			if (currentPlaylist != null) {
				AudioItem track = currentPlaylist.getItem(index);
				if (track != null) {
					track.type.isLiveStream();
					// The progress dialog's onPrepareDialog reads pendingItem to start the fetch,
					// so it is set before showDialog.
					pendingItem = track;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			break;
		case 11:// download, then play
			if (currentPlaylist != null) {
				AudioItem track = currentPlaylist.getItem(index);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code. PendingIntents that differ
					// only in their extras would otherwise resolve to one existing intent still
					// carrying the old extras. Both are immutable, as Android 12 and later require a
					// mutability flag.
					int pendingIntentId = RequestCodes.next();
					// Flags are FLAG_IMMUTABLE from API 23 (M) on and 0 before, since that flag
					// was added in API 23.
					int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
					Playlist playlist = currentPlaylist;
					String title = track.title;
					// The play intent runs when the download completes and carries the track
					// index, playlist id, the manager's action prefix, the title if present, and a
					// PendingIntent that loads the saved playlist file.
					Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41116_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
					}
					Intent loadIntent = Audio41116_PlaylistManager.createLoadIntent(this, "Audio41116_playlist.json");
					playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));
					PendingIntent playerPI = PendingIntent.getService(this, pendingIntentId, playIntent, flags);
					if (playerPI != null) {
						// With the cache service bound the download is queued directly; otherwise
						// a DOWNLOAD intent starts the service with the same autoplay
						// PendingIntent.
						if (audioCacheService != null) {						
							audioCacheService.enqueueDownload(track.source, false, true, playerPI);
						} else {
							Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", track.source);
							downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", playerPI);
							startService(downloadIntent);
						}
	                    getEventName();
	                    getString(R.string.Audio41116_activity_title);
	                    Analytics.logEvent("Audio", "Play", "Audio41116");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:// download
			if (currentPlaylist != null) {
    			AudioItem track = currentPlaylist.getItem(index);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// Downloads without autoplay, falling back to a start intent when the cache
					// service is not bound.
					if (audioCacheService != null) {
						audioCacheService.download(track.source);
					} else {
						Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", track.source);							
						cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);							
						startService(cacheIntent);
					}
				}
			}
			break;
		case 13:// cancel download
			if (currentPlaylist != null && audioCacheService != null) {
				AudioItem track = currentPlaylist.getItem(index);
				if (track != null) {
					audioCacheService.cancelDownload(track.source);
				}
			}
			break;
		case 14:// play track
		case 15:// play track
			playTrack(index);
        	
            getEventName();
            getString(R.string.Audio41116_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio41116");
			break;
		case 16:// pause
			if (audioService != null && currentPlaylist != null) {
				// Pause, stop and rewind act only when the row is the current track of the
				// playlist the service is playing.
				boolean isPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
				if (isPlaylist) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
		case 17:// stop
			if (audioService != null && currentPlaylist != null) {
				boolean isPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
				if (isPlaylist) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		case 18:// rewind to the start
			if (audioService != null && currentPlaylist != null) {
				boolean refresh = false;
				boolean isPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
				// For the playing track the service seeks to 0 and the cached progress is reset;
				// for any other row only the cached progress is reset. Rows are redrawn in either
				// case.
				if (isPlaylist) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					audioService.seekTo(0);					
					if (audioCacheService != null) {
						audioCacheService.setProgress(currentPlaylist.getSource(index), 0);							
					}
					refresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(currentPlaylist.getSource(index), 0);
					refresh = true;
				}
				
				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:// delete download
			if (currentPlaylist != null) {
				AudioItem track = currentPlaylist.getItem(index);
				if (track != null) {
					// Deletes directly through the bound cache service, or through a DELETE intent
					// when it is not bound.
					if (audioCacheService != null) {
						audioCacheService.deleteDownload(track.source);
					} else {
						Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", track.source);
						startService(cacheIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}
	
	/**
	 * The waiting ringtone type (1 ringtone, 2 notification, 3 alarm) and row index; -1 means
	 * none. The type doubles as the permission request code so onRequestPermissionsResult can map
	 * it back.
	 */
	private int pendingPermissionCode = -1;
	private int pendingItemIndex = -1;
	
	/**
	 * Stores the request, then checks storage permission: without it the user sees a rationale
	 * dialog or the system prompt, with the type as request code; with it the type maps to a
	 * RingtoneManager type and the request is cleared. Callers have already checked the
	 * write-settings grant.
	 */
	private void handleRingtoneRequest(int ringtoneType, int menuItemIndex) {
		pendingPermissionCode = ringtoneType;
		pendingItemIndex = menuItemIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
							@Override
	                        public void onClick(DialogInterface dialog, int which) {  
	                			switch (which) {
	                			case DialogInterface.BUTTON_POSITIVE:
		                    		ActivityCompat.requestPermissions(Audio41116.this,
		                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                                	pendingPermissionCode); 
		                    		break;
	                			case DialogInterface.BUTTON_NEGATIVE:
			                    	// Declining or dismissing the rationale drops the waiting
			                    	// request, so a later result cannot apply it.
			                    	pendingPermissionCode = -1;
			                    	pendingItemIndex = -1;
		                    		break;
	                			default:
			                    	pendingPermissionCode = -1;
			                    	pendingItemIndex = -1;
	                			}
	                        }
						}, new DialogInterface.OnCancelListener() {
							@Override
	                        public void onCancel(DialogInterface dialog) {
	                        	pendingPermissionCode = -1;
			                 	pendingItemIndex = -1;
	                        }
						});
	        } else {
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    	ringtoneType);
	        }
		} else {
	    	switch (ringtoneType) {
	    	case 1:
	    		setRingtone(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
	    		break;
	    	case 2:
	    		setRingtone(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
	    		break;
	    	case 3:
	    		setRingtone(menuItemIndex, RingtoneManager.TYPE_ALARM);
	    		break;
	    	default:
	    		break;
	    	}
            
			pendingPermissionCode = -1;
	    	pendingItemIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
	    case 1:
	       	// If request is cancelled, the result arrays are empty.
	    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
	        }
	        break;
	    case 2:
	       	// If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            } 
	        break;
	    case 3:
	       	// If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
	    default:
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		pendingPermissionCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Stores the request and, on OK, opens the system write-settings screen for this package;
	 * onActivityResult with REQUEST_MANAGE_WRITE_SETTINGS resumes it.
	 */
	private void requestWriteSettings(int ringtoneType, int menuItemIndex) {
		pendingPermissionCode = ringtoneType;
		pendingItemIndex = menuItemIndex;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				switch (which) {
	        			case DialogInterface.BUTTON_POSITIVE:
	        				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	        				intent.setData(Uri.parse("package:" + getPackageName()));
	        				startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
	        				break;
	        			case DialogInterface.BUTTON_NEGATIVE:
	                    	pendingPermissionCode = -1;
	                    	pendingItemIndex = -1;
	        				break;
	    				default:
	        				pendingPermissionCode = -1;
	        				pendingItemIndex = -1;
	    				}
	    			}
				},
				new DialogInterface.OnCancelListener() {
					@Override
		            public void onCancel(DialogInterface dialog) {
			            pendingPermissionCode = -1;
		            	pendingItemIndex = -1;
		            }
				});
	}
	
	private boolean canWriteSettings() {
    	// Before API 23 (M) writing system settings needs no runtime grant, and
    	// Settings.System.canWrite exists only from API 23.
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;		    			
	}
	
	/**
	 * The info dialog's contents are kept in fields so onSaveInstanceState can store them and
	 * refreshTrackInfoViews can rebuild the dialog after recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null while a fetch runs and cleared when its result
	 * arrives or it is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingInfoTask;
	/**
	 * Marked volatile so a write on another thread is seen by isNewInfoUrl on the main thread.
	 */
	volatile String lastInvalidInfoUrl;
	boolean showingTrackInfo;
	private TrackInfoLoader pendingInfoLoader;
	
	/**
	 * May be called off the main thread, so only the pending fields are cleared here and the
	 * dialog work is posted to the handler: the progress dialog is removed, the fields filled, the
	 * scroll reset, and the info dialog shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		pendingInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					fillTrackInfo(item, info);
		    		trackInfoScrollY = 0;
		    		
		    		showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					if (isNewInfoUrl(item.source)) {
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});			
		}
	}

	private void fillTrackInfo(AudioItem item, StreamMetadata info) {
		// For live metadata the title gets the current song after a blank line; for example title
		// "A" and song "B" give "A", two line separators, then "B". The stats text reads online
		// for any non-zero streamStatus.
		if (info != null && info != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			trackInfoShoutcast = new StringBuilder()
				.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		
		// Streams carry no tags here, so artist, album and year are blanked; refreshTrackInfoViews
		// then hides their sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	private boolean isNewInfoUrl(String htmlPath) {
		// A null path never counts as new; any other path is new unless it equals
		// lastInvalidInfoUrl.
		return htmlPath != null && !htmlPath.equals(lastInvalidInfoUrl);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
	    	progressDialog.setMessage(getString(R.string.getting_track_info));
	    	progressDialog.setIndeterminate(true);
	    	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    		@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog also cancels the fetch and drops the pending
					// item, so a late result cannot open the info dialog.
					if (pendingInfoTask != null) {
						pendingInfoTask.cancel(true);
						pendingInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
			break;
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the flag on OK or cancel stops onSaveInstanceState from
							// reopening the dialog after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() { 
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	/**
	 * Blanks the track-info fields before a fetch's result fills them.
	 */
	void clearTrackInfo() {
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	/**
	 * Ends the fetch and keeps the tags it found with its item, where the share text reads them.
	 */
	void applyTrackInfo() {
		if (pendingItem != null) {
			pendingItem.artist = trackInfoArtist;
			pendingItem.album = trackInfoAlbum;
			pendingItem.year = trackInfoYear;
		}
		pendingInfoTask = null;
		pendingItem = null;
	}

	/**
	 * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
	 * is refreshed this way each time it is prepared.
	 */
	void refreshTrackInfoViews() {
		if (showingTrackInfo && trackInfoView != null) {
			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleView.setText(trackInfoTitle);
				} else {
					titleView.setText(getString(R.string.track_has_no_title));
				}
			}
			
			// Each section, made of a heading, a divider line and a text view, shows only when its
			// text is non-empty and is hidden with GONE otherwise.
			View divHead = trackInfoView.findViewById(R.id.artist_heading);
			View divLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (divHead != null) {
					divHead.setVisibility(View.VISIBLE);
				}
				if (divLine != null) {
					divLine.setVisibility(View.VISIBLE);
				}
				if (artistView != null) {
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			} else {
				if (divHead != null) {
					divHead.setVisibility(View.GONE);
				}
				if (divLine != null) {
					divLine.setVisibility(View.GONE);
				}
				if (artistView != null) {
					artistView.setVisibility(View.GONE);
				}
			}
		
			divHead = trackInfoView.findViewById(R.id.album_heading);
			divLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (divHead != null) {
					divHead.setVisibility(View.VISIBLE);
				}
				if (divLine != null) {
					divLine.setVisibility(View.VISIBLE);
				}
				if (albumView != null) {
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			} else {
				if (divHead != null) {
					divHead.setVisibility(View.GONE);
				}
				if (divLine != null) {
					divLine.setVisibility(View.GONE);
				}
				if (albumView != null) {
					albumView.setVisibility(View.GONE);
				}
			}
			
			divHead = trackInfoView.findViewById(R.id.year_heading);
			divLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (divHead != null) {
					divHead.setVisibility(View.VISIBLE);
				}
				if (divLine != null) {
					divLine.setVisibility(View.VISIBLE);
				}
				if (yearView != null) {
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			} else {
				if (divHead != null) {
					divHead.setVisibility(View.GONE);
				}
				if (divLine != null) {
					divLine.setVisibility(View.GONE);
				}
				if (yearView != null) {
					yearView.setVisibility(View.GONE);
				}
			}
					
			divHead = trackInfoView.findViewById(R.id.shoutcast_heading);
			divLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (divHead != null) {
					divHead.setVisibility(View.VISIBLE);
				}
				if (divLine != null) {
					divLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastView != null) {
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			} else {
				if (divHead != null) {
					divHead.setVisibility(View.GONE);
				}
				if (divLine != null) {
					divLine.setVisibility(View.GONE);
				}
				if (shoutcastView != null) {
					shoutcastView.setVisibility(View.GONE);
				}
			}
			
			divHead = trackInfoView.findViewById(R.id.description_heading);
			divLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (divHead != null) {
					divHead.setVisibility(View.VISIBLE);
				}
				if (divLine != null) {
					divLine.setVisibility(View.VISIBLE);
				}
				if (descriptionView != null) {
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);
		    		
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the text is laid out; scrolling
						// right away would be clamped to the old content height.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (divHead != null) {
					divHead.setVisibility(View.GONE);
				}
				if (divLine != null) {
					divLine.setVisibility(View.GONE);
				}
				if (descriptionView != null) {
					descriptionView.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			refreshTrackInfoViews();
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams fetch server metadata, unless their source equals the last invalid
				// info URL, in which case the item's own data is shown at once.
				if (item.type.isLiveStream()) {
					if (isNewInfoUrl(item.source)) {
						pendingItem = item;
			    		MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio41116_TrackInfoResultListener(this, item));
			    		pendingInfoTask = metadataTask;
			    		metadataTask.execute(item.source);
					} else {
			    		showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;					
					// Tag fetches for files and assets report here on a worker thread; the result
					// is posted to the main thread, and a null result falls back to the item's own
					// title with empty tags.
					MetadataCallback fListener = new MetadataCallback() {
						@Override
						public void onMetadataLoaded(final TrackMetadata info) {
							pendingInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										if (info != null) {
											trackInfoTitle = info.title;
											trackInfoArtist = info.artist;
											trackInfoAlbum = info.album;
											trackInfoYear = info.year;
										} else {
											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
										}
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										
							    		showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});			
							}
						}
					};
					
					if (item.isAsset()) {				
						AssetInfoTask task = new AssetInfoTask(fListener);
						pendingInfoTask = task;
						try {
							String path = item.source;
							String folder = currentPlaylist != null ? currentPlaylist.folder : null;
							// The playlist folder prefixes asset paths; for example folder "audio"
							// and source "a.mp3" open "audio/a.mp3". A failed open posts a
							// fallback runnable instead of leaving the progress dialog up.
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							task.execute(getAssets().openFd(path));
						} catch (IOException e) {
							// The info dialog then shows what the item itself says.
							e.printStackTrace();
							if (handler != null) {
								handler.post(new Audio41116_TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(fListener);
						pendingInfoTask = task;	    		
						task.execute(item.source);
					}
				}
			} else {
				// No pending item, as after a fetch already finished before the dialog was
				// restored, posts an error runnable and logs it.
				if (handler != null) {
					handler.post(new Audio41116_UnableToGetTrackInfoRunnable(this));
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) { 
		// Returning from the write-settings screen resumes the waiting ringtone request if the
		// grant was given and drops it otherwise.
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
					handleRingtoneRequest(pendingPermissionCode, pendingItemIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingItemIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// No telephony manager counts as having telephony; PHONE_TYPE_NONE, as on a device without
		// a phone radio, counts as none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Requires mounted external storage, a valid row and a track that is not a live stream; a
	 * ringtone also needs telephony. The work runs in SetRingtoneService, which reports through
	 * RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
	 */
	private void setRingtone(int menuItemIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (currentPlaylist != null) {
				AudioItem track = 
					currentPlaylist.isValidIndex(menuItemIndex) ?
							currentPlaylist.getItem(menuItemIndex) :
					null;
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
									
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", (Parcelable)track);
					intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types used in this screen have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
	   	switch (ringtoneType) {
    	case RingtoneManager.TYPE_RINGTONE:
    		return getString(R.string.ringtone);
    	case RingtoneManager.TYPE_NOTIFICATION:
    		return getString(R.string.notification_sound);
    	case RingtoneManager.TYPE_ALARM:
    		return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
	}
	
	/**
	 * This builds "title (album, artist, year) url" from the parts present and wraps it in
	 * listening_to. For example, title "T", artist "B" and year "Y" give "T (B, Y)" followed by
	 * the URL. With no title only the URL is used; a null item gives an empty string.
	 */
	private String describeTrack(AudioItem item) {
		String audioTitle = "";
		if (item != null) {
   			String title = item.title;
   			if (title != null && title.length() > 0) {
	   			String album = item.album;
   				String artist = item.artist;
   				String year = item.year;
   				
   				boolean hasAlbum = album != null && album.length() > 0;
   				boolean hasArtist = artist != null && artist.length() > 0;
   				boolean hasYear = year != null && year.length() > 0;

   				// Parts in the parentheses follow the order album, artist, year, separated by ",
   				// "; for example title "T" with only album "A" gives "T (A)", and with no parts
   				// just "T".
   				if (hasAlbum || hasArtist || hasYear) {
   			   		audioTitle = title + " (";
	   				if (hasAlbum) {
	   					audioTitle += album;
	   					if (hasArtist) {
	   						audioTitle += ", " + artist;			   						
	   					}
	   					if (hasYear) {
	   						audioTitle += ", " + year;			   						
	   					}
	   				} else if (hasArtist) {
	   					audioTitle += artist;
	   					if (hasYear) {
	   						audioTitle += ", " + year;			   						
	   					}
	   				} else if (hasYear) {
	   					audioTitle += year;			   						
	   				}
   				
	   				audioTitle += ")";
   				} else {
   					audioTitle = title;
   				}
   				
   				if (item.isUrl()) {
   					if (audioTitle.length() > 0) {
   						audioTitle += " ";
   					}
   	   			   	audioTitle += item.source;	
   				}
   				
   			} else {
   				String url = item.source;
   				if (url != null && url.length() > 0) {
 					audioTitle = item.source;
   				} 
   			}
		}
		
		return audioTitle.length() > 0 ? getString(R.string.listening_to, audioTitle) : "";
	}

	private boolean cachedFileExists(String path) {
		// A missing cache service, or a null or empty path, counts as no file.
		return audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
	}

	/**
	 * Looks the seek bar up again when onStop has dropped it, then zeroes it and the time label.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void stopTitleBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		// The blinker may stop in its hidden phase, so the time is made visible again.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// hands the playlist to the service, keeping the track the service is on
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.validate();
				// When the service's list is not this very object but is the same playlist, the
				// service's track is carried over: its index is kept if it still points at the
				// service's current item, and otherwise the item is searched by identity and then
				// by source. A different playlist returns without handing over.
				if (!serviceList.isIdenticalTo(currentPlaylist)) {
					if (!serviceList.isSamePlaylist(playlist)) {
						return;
					}
					int serviceIndex = serviceList.getCurrentIndex();
					if (serviceIndex == -1 || 
							!AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							// For example, if the service's list index is -1 while it plays X, and
							// X sits at index 6 of the new list, index 6 becomes current.
							serviceIndex = playlist.indexOf(serviceTrack);
							if (serviceIndex == -1) {
								serviceIndex = playlist.indexOfSource(serviceTrack.source);
							}
						} else {
							serviceIndex = -1;
						}
					}
					
					if (playlist.isValidIndex(serviceIndex)) {
						playlist.setCurrentIndex(serviceIndex);
					}
				}
				
				// The player state is copied so the list can show the right state for the current
				// row.
				playlist.playerState = audioService.getPlayerState();
			}
			
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * Receives the manager's results: loaded or expanded playlists replace the shown one, a
	 * missing file starts an expansion, and errors mostly end the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean samePlaylist = true;
			
			if ("com.dalvitix.dev18.hebrewaudiobible.Audio41116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// samePlaylist turns false without a service or when the service holds a different
				// playlist; a service with no playlist keeps it true.
				if (audioService == null || 
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
					samePlaylist = false;
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The manager passes the playlist through its static field; the saved modes are
				// reapplied because the stored playlist may carry others.
				Playlist newPlaylist = Audio41116_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					
					refreshPlaylistView();
					updateModeIcons();
					// A loaded playlist is saved back at once so the file matches the current
					// modes and track.
					savePlaylist();

					// samePlaylist stays true only with a non-null audioService, so the service is
					// present here; this re-hands the list even when syncServicePlaylist returned
					// early.
					if (samePlaylist) {
						audioService.setPlaylist(currentPlaylist);// always keep them in sync
						audioService.startPosition = 0;
					}
					
					updateControls();
					
	                if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
	                	startTitleBlink();
	                }
				}
				return;
			}
			
			if ("com.dalvitix.dev18.hebrewaudiobible.Audio41116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			
			// Handled like a loaded playlist but without saving here, since the expand request
			// asked the manager to save; the refresh animation then stops.
			if ("com.dalvitix.dev18.hebrewaudiobible.Audio41116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || 
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
					samePlaylist = false;
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio41116_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					
					refreshPlaylistView();
					updateModeIcons();

					if (samePlaylist) {
						audioService.setPlaylist(currentPlaylist);// always keep them in sync
						audioService.startPosition = 0;
					}
				}
				
				stopRefreshAnimation();
				return;
			}
			
			// Only ERROR broadcasts pass this test; SAVED needs no handling. Of the statuses, only
			// ERROR_EXPANDING affects the screen, by ending the refresh animation.
			if (!"com.dalvitix.dev18.hebrewaudiobible.Audio41116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalvitix.dev18.hebrewaudiobible.Audio41116.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
						return;
					case ERROR_LOADING:
						return;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);// always keep them in sync
					audioService.startPosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					
					getEventName();
                    getString(R.string.Audio41116_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41116");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.prev:
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
				        RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				        RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:   
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
	    		break;
			case R.id.indicator_repeat:
	        	// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
	        	// toast for each step.
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	switch (repeatMode) {
	        	case OFF:
		     		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		     		break;
	        	case ONE_TRACK:
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		     		break;
	        	case ALL_TRACKS:
	        		setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
		     		break;
	        	default:
	        		break;
	        	}
	    		break;
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise the request is
	 * remembered in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()  {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Ignores all service broadcasts unless the service is playing this screen's playlist, so
	 * another playlist's playback does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}
			
			if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
				intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				
				switch (AudioService.PlaybackState.valueOf(stateString)) {
				// Preparing shows the new title, shows the pause button and zeroes the position.
				// Stopped resets the bar and blanks the title unless it is already no_track.
				// Playing reruns updateControls, which restarts the progress loop. Paused starts
				// the blinking time.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayButtonsVisible(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetSeekBar();
					setPlayButtonsVisible(false);
					stopTitleBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateControls();
					setPlayButtonsVisible(true);					
					stopTitleBlink();
					break;
				case Paused:
					setPlayButtonsVisible(false);
					startTitleBlink();
					break;
				default:
					break;
				}
		           
		        // Rows are redrawn after any state change, since they show each track's play
		        // state.
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
		    		int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
		    		seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows no_track. A text arriving while stopped stays blank when the
				// title is not no_track; for example, after a stop has set the title to "", a late
				// text is still shown as "".
				String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Looks the seek bar up on every call because onStop drops it. When the service plays this
	 * playlist it enables the bar, sets its maximum to the track duration, shows position and
	 * duration (-1 shows "0:00"), and restarts the one-second loop while playing. Otherwise it
	 * disables and resets everything and shows no_track.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
	        if (audioService != null && isPlayingPlaylist()) {
	    		seekBar.setEnabled(true);
	    		if (audioService.hasTrack()) {
		    		seekBar.setMax(audioService.getDuration());
		    		// The title is refreshed from the service only when the view was dropped or
		    		// the title is unset or no_track, so an error message already shown is kept.
		    		if (trackTitleView == null || statusText == null 
		    				|| statusText.equals(getString(R.string.no_track))) {
		    			setTrackTitle(audioService.getNowPlayingText());
		    		}
	    			
	        		int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
					    setTotalTime("0:00");
					}
	    			
		        	if (audioService.isPlaying()) {
		    			seekBar.postDelayed(progressRunnable, 1000L);
		        	}
	    		} else {
	    			seekBar.setProgress(0);
	    		}
	    		
	    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    			@Override
	    			public void onProgressChanged(SeekBar seekBar, int progress,
	    					boolean fromUser) {
	    				// Only user drags are acted on, so the progress loop's own setProgress
	    				// calls cause no seeks; the seek goes to the service only while it still
	    				// plays this playlist.
	    				if (fromUser && audioService != null) {
    			    		if (isPlayingPlaylist()) {	    						
    			    			audioService.seekTo(progress);
    			    		}
    			    		setCurrentTime(TimeFormatter.format(progress));
	    				}
	    			}
	    			@Override
	    			public void onStartTrackingTouch(SeekBar seekBar) {
	    			}
	    			@Override
	    			public void onStopTrackingTouch(SeekBar seekBar) {
	    			}
	    		});
	    		
	    		setPlayButtonsVisible(audioService.isPlaying());
	    		return;
	    	}
	        
	    	seekBar.setEnabled(false);
	    	seekBar.setProgress(0);
	    	setPlayButtonsVisible(false);
	    	setCurrentTime("0:00");
		    setTotalTime("0:00");
	    	setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Asks the manager to load the saved playlist file no older than maxAgeMillis; the answer
	 * comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent pmIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41116.PlaylistManager.action.LOAD", null, this, Audio41116_PlaylistManager.class);
		pmIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41116_playlist.json");
		pmIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(pmIntent);
	}

	private void startTitleBlink() {
		// Needs the time label already found by setCurrentTime; without it nothing blinks. The
		// label starts visible, and the timer toggles it from there.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void setPlayButtonsVisible(boolean playing) {
		// The pause button shows only when playing is true and the service plays this playlist;
		// otherwise the play button shows. For example, playing true while the service is on
		// another playlist still shows play.
		boolean isPlaying = playing && isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
	            playButton.setVisibility(View.GONE);
	    	} else {
	            playButton.setVisibility(View.VISIBLE);
	    	}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
	    	if (isPlaying) {        
	    		pauseButton.setVisibility(View.VISIBLE);
	        } else {        
	        	pauseButton.setVisibility(View.GONE);
	    	}
		}
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
	        switch (shuffleMode) {
	        case SEQUENTIAL:
	    		indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    		indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	    		break;
	        // Shuffle on keeps the current drawable and only switches to the active tint.
	        case SHUFFLE:            
	    		indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	    		break;
	        default:
	    		indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    		indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	        }
		}
    }
	
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    	ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
    	if (indicatorRepeat != null) {
        	switch (repeatMode) {
        	case OFF:    			
    			indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);            
        		break;
        	// ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the plain repeat drawable; both
        	// get the active tint, while OFF and any other mode get the inactive one.
        	case ONE_TRACK:
    			indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
    			indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        		break;
        	case ALL_TRACKS:
    			indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
    			indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        		break;
        	default:
    			indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        	}
    	}
    }
	
	/**
	 * The time and title setters find their view on first use and cache it; onStop clears the
	 * title view so it is found again after the screen returns.
	 */
	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	private void setTrackTitle(String title) {
		// The text is recorded before the view lookup, so statusText is saved and restored even if
		// the view is missing.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
