/*
 * Shows one audio playlist as a scrolling list with play, pause, stop, previous, next, shuffle and
 * repeat controls. Playback runs through a bound AudioService and downloads through a bound
 * AudioCacheService. The list is either built at once from resource arrays or handed to
 * Audio239934_PlaylistManager, which loads, expands and saves it; the manager publishes the result
 * as its static current playlist and announces it by local broadcasts that PlaylistManagerReceiver
 * handles. onCreate builds the views and requests the list, onStart binds both services and
 * registers four receivers, and onStop saves an expandable list, unbinds and unregisters, so those
 * callbacks must stay paired. AudioServiceReceiver applies the service's state broadcasts only
 * while the service holds this screen's list.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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

public class Audio239934
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ContextMenuListener,
PlaylistAdapter.ItemClickListener
{
	/**
	 * The list the adapter shows. Manager broadcasts replace it, and on connection it is swapped
	 * for the service's own instance when both describe the same playlist, so the two then share
	 * one object.
	 */
	private Playlist playlist;

    private static boolean initialized = true;
    /**
     * Static, so one state object is shared by every instance of this screen; checkActivityState
     * hands it this activity with the key "none".
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    /**
     * Used to register and unregister the four receivers in onStart and onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reconciles cache entries with files and player state in the background; onStop cancels it
     * and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheServiceListener;
    
    /**
     * Rotation of the default display read in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation;
    
    /**
     * Set when the refresh progress should show but the refresh menu item does not exist yet;
     * onCreateOptionsMenu replays it once the item is created.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh menu item is kept. It is true for expandable lists and survives
     * recreation through the saved state.
     */
    private boolean needRefresh;
    /**
     * True when the list comes from Audio239934_PlaylistManager rather than straight from resource
     * arrays; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private MenuItem refreshMenuItem;
	
	/**
	 * Last controls background applied by applyColors; a color of -1 leaves it unchanged.
	 */
	private int controlsBackgroundColor;
	/**
	 * Colour for active controls. Shuffle and repeat indicators use it when their mode is on.
	 */
	private int foregroundColor;
	/**
	 * Colour for inactive controls, derived from the toolbar colours and the foreground; it equals
	 * the foreground when no toolbar theme is found.
	 */
	private int accentColor;

	/**
	 * Text most recently given to setTrackTitle. It is saved in the instance state and compared
	 * with the no_track string to decide whether a title may be overwritten or cleared.
	 */
	private String statusText;

	/**
	 * The views below are looked up lazily and cached. onStop and playTrack null trackTitleView
	 * and seekBar so the next use finds them again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * One reused toast, so rapid taps on shuffle or repeat replace its text instead of queueing
	 * several toasts.
	 */
	private Toast toast;
	
	/**
	 * Sets defaults before onCreate: -1 in autoPlayTrack, listenIndex and the permission fields
	 * means "none". The ringtone, notification and alarm menu entries start disabled, and sharing
	 * starts enabled. playerType stays STREAM until onStart reads the preference.
	 */
	public Audio239934() {
		super();

		toast = null;
		foregroundColor = -536870913;
		accentColor = -536870913;

        serviceBound = false;
        serviceBinding = false;

        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        showShareAction = true;
        
        blinkVisible = false;
        
        displayRotation = -1;
        
        autoPlayTrack = -1;
        listenIndex = -1;
		permissionRequestCode = -1;
		permissionRequestTrack = -1;
		playerType = PlayerType.STREAM;
	}

	@Override
	public final String[] getActivityClasses() {
		String[] titles = getResources().getStringArray(
				R.array.activity_000_classes);
		return titles;
	}
	
	@Override
	protected final String getActivityTitle() {
		String title = getString(R.string.Audio239934_activity_title);
		return title;
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Delegates to the shared static state object with the key "none"; the result is returned
	 * unchanged.
	 */
	@Override
	protected final boolean checkActivityState() {
		return activityState.check(this, "none");
	}
	
    /**
     * A controlsColor of -1 keeps the current controls background. The foreground colour is always
     * passed on to the one-argument overload, which also recolours the buttons and texts.
     */
    @Override
    protected final void applyColors(int controlsColor, int foregroundColor) {
		if (controlsColor != -1) {
			this.controlsBackgroundColor = controlsColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.controlsBackgroundColor);
			}
		}
		applyColors(foregroundColor);
    }

    /**
     * Sets the foreground colour, or with -1 takes the active colour of the toolbar theme. The
     * accent is then derived from the toolbar colours and that foreground. If the theme id is 0
     * and color is -1, the foreground keeps its previous value and the accent copies it. Transport
     * buttons and time and title texts get the foreground; shuffle and repeat indicators get the
     * accent, which the indicator updaters later use for the off state.
     */
    private void applyColors(int color) {
    	// -1 means the foreground color is taken from the toolbar theme
    	if (color == -1) {
			int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				int[] primary = ThemeUtils.getToolbarColors(this, theme);
				this.foregroundColor = ThemeUtils.getActiveColor(primary);
			}
    	} else {
    		this.foregroundColor = color;
    	}
    	
    	this.accentColor = this.foregroundColor;
    	int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			int[] primary = ThemeUtils.getToolbarColors(this, theme);
			this.accentColor = ThemeUtils.getInactiveColor(primary, this.foregroundColor);
		}
    	
		// Each lookup is null-checked because the music controls come from a ViewStub, and that
		// inflation may have produced no view.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.foregroundColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.foregroundColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
		}

		// The indicators start in the accent colour. updateShuffleIndicator and
		// updateRepeatIndicator switch them to the foreground colour when their mode is on.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.foregroundColor);
		}
	}

	/**
	 * Lower-cases the type and appends "_event", giving "audio_event".
	 */
	private static String eventName() {
		String event = "Audio".toLowerCase() + "_event";
		return event;
	}
	
    @Override
    protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Order matters: the controls are inflated before the button lookups, the recycler is set up
	 * before any playlist reaches refreshAdapter, and applyColors runs last so it can find the
	 * inflated views.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	// Initialization
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

    	// Set title
    	setActivityTitle(R.string.Audio239934_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// With NO_ID the inflated root keeps the id from its own layout instead of taking one from
		// the stub. If inflation returns null, the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// onClick tells these buttons apart by view id, so one listener serves them all.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.stop);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Not null-checked: the audio_main layout must contain the recycler. A fixed size lets
		// RecyclerView skip relayout of the list itself when rows change.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// Get initial state from saved instance state
		boolean showTrackInfo = false;
		// A saved fetch item means a track-info request was running when the screen was destroyed.
		// It counts as showing track info, which forces a fresh playlist load below.
		if (savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = showTrackInfo;
			lastInvalidTrackInfoUrl = savedInstanceState.getString(LAST_BAD_7_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The restored status line is shown right away, before any service state arrives.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// These three flags drive the refresh menu item and later reloads. On a fresh start
			// they are recomputed further down instead.
			refreshPending = savedInstanceState
					.getBoolean(REFRESH_PENDING);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
			// A pending permission flow survives recreation, for example while the user is on the
			// system write-settings screen.
			permissionRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
			permissionRequestTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
		}

		// AutoPlayTrack names a track index to start once both the list and the service are
		// present; -1 means none. refreshAdapter or the service connection consumes it, whichever
		// sees both first.
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		startFromFirstTrack = false;

		// Load playlist
		if (!Audio239934_PlaylistManager.isActive(this)) {
			// The manager is idle, so the list is set up here. While the manager is working, its
			// current list is shown and its broadcasts deliver any new one.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio239934_track_types,
					R.array.Audio239934_track_files);

			// An expandable list is requested from the manager, and the result arrives later as a
			// broadcast. The max age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 when
			// track info is involved.
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || showTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// A fixed list is built straight from the resource arrays. Its id must equal the
				// one in expandPlaylist.
				Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);

				pb.id = "Audio239934/playlist_351664_214224_239934";
				pb = pb.addTracks(
					this,
					R.array.Audio239934_track_files,
					R.array.Audio239934_track_titles,
					R.array.Audio239934_track_descriptions,
					R.array.Audio239934_track_types
				);
				pb.loadMode = Playlist.LoadMode.AUTOMATIC;
				pb.shuffleMode = getShuffleMode();
				pb.repeatMode = getRepeatMode();
				pb.ownerClass = this.getClass().getName();
				this.playlist = pb.build();

				refreshAdapter();
			}
		} else {
			// The manager is busy, so its current list is shown. Without saved state the refresh
			// flags are recomputed; if it is still expanding, the refresh progress is shown.
			this.playlist = Audio239934_PlaylistManager.getCurrentPlaylist();
			if (this.playlist != null) {
				refreshAdapter();
			}
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio239934_track_types,
						R.array.Audio239934_track_files);
			}
			if (Audio239934_PlaylistManager.isExpanding(this)) {
				setRefreshPending();
			}
		}

		// Set volume keys to control music audio
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add ad banner if ads are enabled
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		// Set the display rotation, to track rotation events
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		// Kept so rotation changes can be compared against this value.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		
		// -1 takes the foreground from the toolbar theme.
		applyColors(-1);
    }


    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reads the player type, then binds the audio service and registers the receivers. Each step
     * is guarded so a second onStart before onStop does not bind or register twice.
     */
    @Override
	protected void onStart() {
		super.onStart();
		
		// Get the current player types
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the service
		if (!this.serviceBound && !this.serviceBinding) {
			// serviceBinding is set before bindService because serviceBound becomes true only in
			// onServiceConnected; without it, a call in between would bind again. onStop unbinds
			// when either flag is set.
			this.serviceBinding = true;
			Intent bindIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null,
				this, AudioService.class
			);
			bindIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

			bindService(bindIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Receivers are created only when null. onStop unregisters them and sets them back to
		// null, so each start and stop pair registers once.
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver,
						intentFilter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver,
						intentFilter);
			}
		}
		
		if (this.playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.dalvitix.dev18.hebrewaudiobible.Audio239934.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239934.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239934.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver,
						intentFilter);
			}
		}

		// The cache service is started so that downloads outlive this screen, and bound to take
		// its requests; its broadcasts refresh the rows, which show each track's cache state.
		if (!this.cacheServiceBound) {
			Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START",
					null, this, AudioCacheService.class);
			startService(cacheIntent);
			// Unlike the audio service, the bound flag here comes from bindService's return value,
			// so a failed bind leaves it false and onStop skips the unbind.
			this.cacheServiceBound = bindService(cacheIntent, this.cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Any cache broadcast makes AudioCacheServiceReceiver redraw every row.
		if (this.audioCacheServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver,
					intentFilter);
		}

		// Runs with whatever service reference is held. With no service or another list playing,
		// it shows the idle state.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// See if we can load the new playlist
		if (this.playlistExpandable) {
			// Only expandable lists are reconsidered on return. An EXPANDED status starts
			// expandPlaylist and skips the load, and a SAVED status reloads with a one-day max
			// age. Any other status does nothing here.
			AdManager.refresh();
			PlaylistStatus status = Audio239934_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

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
		super.onPause();
		// Stores the scroll position, player state and current track while the views are still
		// valid, ahead of a possible stop.
		savePlaybackState();
		this.retainingConfig = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// The list is saved only when it is expandable, present, and the manager is not loading or
		// expanding, so a save request is not issued while the manager is still producing a list.
		if (this.playlistExpandable && this.playlist != null && !Audio239934_PlaylistManager.isLoadingOrExpanding(this)) {
            // Save the play list
            savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Both flags are checked because a bind can be pending before the connection callback;
		// both are reset after unbinding.
		if (this.serviceBound || this.serviceBinding) {
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		if (this.cacheServiceBound) {
			unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}
		if (this.audioCacheServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}
		// These cached views are dropped so the next start looks them up again.
		this.trackTitleView = null;
		this.seekBar = null;

		// Collapses the refresh progress and clears the pending flag.
		clearRefreshPending();
	}

	@Override
	protected void onDestroy() {
    	// A running track-info fetch is cancelled so it does not post results to a destroyed
    	// screen.
    	if (this.trackInfoTask != null) {
    		this.trackInfoTask.cancel(true);
    		this.trackInfoTask = null;
    	}
    	this.pendingTrackInfoItem = null;
		this.audioService = null;
    	
		// Stops the elapsed-time blinking; blinker is created with the instance and is never null
		// here.
		this.blinker.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here are the ones onCreate reads back. The scroll offset is taken from the
	 * live dialog view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, this.pendingTrackInfoItem);
		}
		outState.putString(LAST_BAD_7_HTML, this.lastInvalidTrackInfoUrl);

		outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
	        View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null) {
	        	this.trackInfoScrollY = scrollView.getScrollY();
	        	outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
	        }
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean(REFRESH_PENDING, this.refreshPending);
		outState.putBoolean(NEED_REFRESH_ACTION, this.needRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
		
		outState.putString(STATUS_TEXT, statusText);
		outState.putInt("PendingPermissionType", permissionRequestCode);
		outState.putInt("PendingPermissionTrack", permissionRequestTrack);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Nothing to do, already handled by onCreate()
	}

	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.dalvitix.dev18.hebrewaudiobible.Audio239934.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio239934_PlaylistManager.class);
		// The template list is passed through setCurrentPlaylist before startService, so it is
		// already in place when the request is handled.
		Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
		// The template list carries only the id, modes and owner. This id must equal the one set
		// in onCreate for the fixed list.
		pb.id = "Audio239934/playlist_351664_214224_239934";
		pb.loadMode = Playlist.LoadMode.AUTOMATIC;
		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = getRepeatMode();
		pb.ownerClass = this.getClass().getName();
		Audio239934_PlaylistManager.setCurrentPlaylist(pb.build());
		// The manager receives resource ids for the arrays, not their contents, plus the file name
		// to save to after expanding.
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio239934_track_files);
		intent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio239934_track_titles);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio239934_track_descriptions);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio239934_track_types);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
				"Audio239934_playlist.json");
		intent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// Shows refresh progress until PLAYLIST_EXPANDED or an ERROR broadcast clears it.
		setRefreshPending();
	}
	
	/**
	 * Creates the adapter on first use, with this activity as context, listener and item-click
	 * handler; later calls only swap its list. It then scrolls to the saved list index and may
	 * start a pending auto-play track.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(
					this, this, this, this.playlist, R.layout.audio_list_row_audio239934);
			this.recyclerView.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView
					.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}

		// listIndex is written by savePlaybackState; 0 is used when none is stored.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play needs both the list and the service. Without them the pending request stays
		// for the service connection to handle.
		if (this.playlist == null || this.audioService == null) {
			return;
		}
		if (this.autoPlayTrack >= 0) {
			boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService
					.getPlaylist());
			// Precedence gives stopped OR (paused AND another list). Example: stopped plays the
			// track; paused on this same list does not; paused on another list plays.
			if (this.audioService.isStopped()
					|| this.audioService.isPaused()
					&& !samePlaylist) {
				playTrack(this.autoPlayTrack);
			}
			// The request is consumed whether or not it played, so it runs at most once.
			this.autoPlayTrack = -1;
		} else if (this.startFromFirstTrack) {
			boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService
					.getPlaylist());
			if (this.audioService.isStopped()
					|| this.audioService.isPaused()
					&& !samePlaylist) {
				playTrack(0);
			}
		} else {
			return;
		}
		this.startFromFirstTrack = false;
	}

	@Override
	public final void onTrackSelected(int position) {
		// A negative position means no valid row and is ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		// Track event
		eventName();
		getString(R.string.Audio239934_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio239934");
	}

	/**
	 * Moves the local current index, then hands the list and index to the service. With no service
	 * or no adapter item it returns after only moving the index.
	 */
	private void playTrack(int position) {

		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
				.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter
				.getItem(position) : null;
		if (audioItem == null || this.audioService == null) {
			return;
		}

		// The service gets this list and starts at position 0 without resuming. The play action is
		// sent as a start command carrying the track index.
		this.audioService.setPlaylist(this.playlist);
		this.audioService.startPosition = 0;
		this.audioService.setResumePlayback(false);

		Intent intent = new Intent(this.audioService.getPlayAction(), null,
				this, this.audioService.getClass());
		intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
		startService(intent);

		// Nulled so updatePlaybackUi looks the title view up again and rewrites it with the new
		// now-playing text.
		this.trackTitleView = null;

		// If the service is not bound yet, the same intent is used to bind; onServiceConnected
		// then refreshes the UI. Otherwise the UI refreshes at once.
		if (!this.serviceBound) {
			this.serviceBinding = true;
			bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	/**
	 * A named preferences file for shuffle and repeat modes, separate from the per-activity
	 * preferences that hold the scroll index.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local list, updates the indicator, then commits it
	 * synchronously under REPEAT_MODE. A toast shows only for non-empty text; menu selections pass
	 * null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String showToast) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode =  mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (showToast != null && showToast.length() > 0) {
			showToast(showToast);
		}
	}
	
	/**
	 * SHUFFLE reorders the local list at once. SEQUENTIAL only sets the mode, and the order is not
	 * restored here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showToast) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist p = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled separately only when hasSameItems says it
				// differs from the local list, so the same list is not shuffled twice.
				if (this.playlist == null || !p.hasSameItems(this.playlist)) {
					p.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		
		// Stored under PLAYLIST_MODE; getShuffleMode reads it back.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (showToast != null && showToast.length() > 0) {
			showToast(showToast);
		}
	}

    /**
     * The stored name is parsed with valueOf, which throws IllegalArgumentException if the string
     * matches no constant. The fallback chain runs only when the preferences object is null; a
     * missing key yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
        	mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
        			Playlist.RepeatMode.OFF.name()
        	));
        }
        if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

        return mode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default for a missing key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
        	shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
        			Playlist.ShuffleMode.SEQUENTIAL.name()
        	));
        }
        if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
        }
                
        return shuffleMode;
    }
    
	private void savePlaybackState() {
		if (this.layoutManager == null) {
			return;
		}

		// -1 means no row is fully visible, such as an empty list; it is stored as 0, which
		// refreshAdapter scrolls to.
		int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);

				// Player state and current track are written only when a list exists; the scroll
				// index is written regardless.
				if (this.playlist != null) {
					editor.putString("playerState",
							this.playlist.playerState.name());
					editor.putInt("currentTrack",
							this.playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}
	
	/**
	 * The share item is shown as an action when showShareAction is set and removed otherwise. The
	 * refresh item is kept only when needRefresh is true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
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
		
		// The item is stored so setRefreshPending and clearRefreshPending can expand or collapse
		// its action view. A pending request from before the menu existed is replayed here.
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				setRefreshPending();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.addCommonMenuItems(inflater, menu);
	}

	/**
	 * Checks the submenu entries that match the saved modes each time the menu opens; any repeat
	 * value other than ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
	        SubMenu subMenu = menuItem.getSubMenu();
	        if (subMenu != null) {
		        int viewId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
		        		R.id.shuffle_mode_off : R.id.shuffle_mode_on;
		        MenuItem checkedItem = subMenu.findItem(viewId);
		        if (checkedItem != null) {
		        	checkedItem.setChecked(true);
		        }
	        }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
	        SubMenu subMenu = menuItem.getSubMenu();
	        if (subMenu != null) {
		        int viewId = R.id.repeat_mode_off;
		        switch (getRepeatMode()) {
		        case ONE_TRACK:
		        	viewId = R.id.repeat_mode_single;
		        	break;
		        case ALL_TRACKS:
		        	viewId = R.id.repeat_mode_all;
		        	break;
		        default:
		        	break;
		        }
		        MenuItem checkedItem = subMenu.findItem(viewId);
		        if (checkedItem != null) {
		        	checkedItem.setChecked(true);
		        }
	        }
        }

        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items not marked handled fall through to the superclass. Shuffle entries leave handled
	 * false, so the superclass also sees them after the mode changes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// Repeat entries act only when a list exists; without one they fall through to the
		// superclass.
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		// Share text comes from the service's now-playing title and, for URL items, its source.
		// Without a service track it uses the local current item's description, and if the text is
		// still empty it falls back to NowPlayingFormatter with listenIndex.
		case R.id.share:
			{
				String text = "";
				AudioService audioSvc = this.audioService;
				if (audioSvc != null && audioSvc.hasTrack()) {
					// Get the track title
					String title = audioSvc.getNowPlayingText();
					// A title equal to the no_track string is skipped so "nothing playing" is not
					// shared.
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					// Get the track URL
					AudioItem audioItem = audioSvc.getCurrentItem();
					// Example: title "Psalm 1" and a URL item give the listening_to text for
					// "Psalm 1", then a space, then the source.
					if (audioItem != null && audioItem.isUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.source;
					}
				} else {
					if (this.playlist != null
							&& this.playlist.getCurrentIndex() != -1) {
						text = getItemDescription(this.playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					String title = NowPlayingFormatter.getTitle(this, this.listenIndex);
					text = getString(R.string.listening_to, title);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
			}
			break;
		case R.id.refresh:
			{
				// The scroll position is saved before the list is rebuilt, so refreshAdapter can
				// return to it.
				savePlaybackState();
				expandPlaylist();
				eventName();
				getString(R.string.Audio239934_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio239934");
				Analytics.logEvent("Audio", "Refresh", null);
			}
			handled = true;
			break;
		// Sends the stop action as a start command; without a service nothing is sent but the item
		// still counts as handled.
		case R.id.stop:
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null,
						this, this.audioService.getClass()));
			}
			handled = true;
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * True only when the service is known and holds the same playlist as this screen. It gates
	 * service broadcasts, prev/next routing and the play-button state.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return this.audioService != null && this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService
						.getPlaylist());
	}

	/**
	 * The group id encodes the action and the item id carries the track index, which
	 * onContextItemSelected reads back. Invalid indexes add nothing.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int index) {
		if (this.playlist == null || !this.playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = this.playlist.getItem(index);
		// A missing item gets a generic header and no track-info entry.
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone needs telephony, since isPhone is false only when the device reports no phone
		// type.
		if (this.ringtoneEnabled && isPhone()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (this.alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (this.shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}

		// Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
		// cancelled while queued or downloading (13) and deleted from it once there (19).
		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
			// Without a bound cache service the state is read from CacheItem.empty().
			CacheItem cacheItem = this.audioCacheService != null
					? this.audioCacheService.getItem(item.source) : CacheItem.empty();
			if (cacheItem.saved) {
				menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
			} else if (cacheItem.state == CacheItem.CacheState.QUEUED
					|| cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, 0, R.string.audio_context_menu_download);
			}
		}
	}

	/**
	 * Reads the track index from the item id. An id of -1, or an unknown group, goes to the
	 * superclass. Known groups return true even when their preconditions fail.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioService audioSvc = this.audioService;
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			// Groups 1 to 3 first need permission to write system settings. With it, the storage
			// permission flow starts; without it, the user is sent to the settings screen first.
			case 1:
				if (this.ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, index);
					} else {
						requestSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (this.notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, index);
					} else {
						requestSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (this.alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, index);
					} else {
						requestSettingsPermission(3, index);
					}
				}
				break;
			// Shares the tapped track's description, or the listening_to fallback when the
			// description is empty.
			case 4: {
				Intent contextIntent = null;
				if (this.shareEnabled) {
					if (this.playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						AudioItem audioItem = this.playlist
								.getItem(index);
						if (audioItem != null) {
							String text = getItemDescription(audioItem);
							if (text.length() == 0) {
								String title = NowPlayingFormatter.getTitle(this, this.listenIndex);
								text = getString(R.string.listening_to, title);
							}
							contextIntent = new Intent(Intent.ACTION_SEND);
							contextIntent.setType("text/plain");
							contextIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					if (contextIntent != null) {
						startActivity(contextIntent);
					}
				}
				break;
			}
			// Downloads the track and plays it when the download completes. The play request is
			// wrapped in a PendingIntent that the cache service receives with the download.
			case 11:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next(),
						// so the play and load intents do not replace one another. Both are
						// immutable, as Android 12 and later require a mutability flag.
						int intentKey = RequestCodes.next();
						// FLAG_IMMUTABLE exists from API 23 (M); below that no flag is passed.
						int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
								? PendingIntent.FLAG_IMMUTABLE : 0;
						Playlist playlist = this.playlist;
						String trackTitle = audioItem.title;
						// The play intent carries the track index, player type 0, the playlist id,
						// the manager's action prefix, the title when present, and a PendingIntent
						// wrapping the manager's load intent for the saved playlist file.
						Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra(
									"com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID",
									playlist.id);
						}
						playIntent.putExtra(
								"com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
								Audio239934_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE",
									trackTitle);
						}
						Intent loadIntent = Audio239934_PlaylistManager.createLoadIntent(
								this, "Audio239934_playlist.json");
						playIntent
								.putExtra(
										"com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this,
												RequestCodes.next(), loadIntent, flags));
						PendingIntent pendingIntent = PendingIntent.getService(
								this, intentKey, playIntent, flags);
						if (pendingIntent != null) {
							// A bound cache service takes the request directly. Otherwise a
							// DOWNLOAD start command carries the source, the autoplay flag and the
							// PendingIntent.
							if (this.audioCacheService != null) {
								this.audioCacheService.enqueueDownload(
										audioItem.source, false, true,
										pendingIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
										audioItem.source);
								downloadIntent.putExtra(
										"com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
								downloadIntent.putExtra(
										"com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(downloadIntent);
							}

							// Track event
							eventName();
							getString(R.string.Audio239934_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio239934");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only, with autoplay off. It uses the bound service when there is one and a
			// start command otherwise.
			case 12:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.source);
						} else {
							Intent downloadIntent = new Intent(
									"com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
									audioItem.source);
							downloadIntent.putExtra(
									"com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem audioItem = this.playlist
							.getItem(index);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.source);
					}
				}
				break;
			case 14:
				playTrack(index);

				// Track event
				eventName();
				getString(R.string.Audio239934_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239934");
				break;
			case 15:
				playTrack(index);

				// Track event
				eventName();
				getString(R.string.Audio239934_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239934");
				break;
			// Pauses only when the tapped row is the current track of the list the service is
			// playing.
			case 16:
				if (audioSvc != null && this.playlist != null) {
					boolean isPlayingTrack = this.playlist.isSamePlaylist(audioSvc
							.getPlaylist())
							&& this.playlist.isCurrentIndex(index);
					if (isPlayingTrack) {
						audioSvc.startPosition = 0;
						audioSvc.setResumePlayback(false);
						startService(new Intent(this.audioService
								.getPauseAction(), null, this, this.audioService
								.getClass()));
					}
				}
				break;
			case 17:
				if (audioSvc != null && this.playlist != null) {
					boolean isPlayingTrack = this.playlist.isSamePlaylist(audioSvc
							.getPlaylist())
							&& this.playlist.isCurrentIndex(index);
					if (isPlayingTrack) {
						audioSvc.startPosition = 0;
						audioSvc.setResumePlayback(false);
						startService(new Intent(this.audioService.getStopAction(),
								null, this, this.audioService.getClass()));
					}
				}
				break;
			// Rewinds the playing track to 0 and resets its stored cache position. For another
			// track only the stored position is reset. Rows are redrawn when either happened.
			case 18: {
				boolean shouldRefresh = false;
				if (audioSvc != null && this.playlist != null) {
					boolean isPlayingTrack = this.playlist.isSamePlaylist(audioSvc
							.getPlaylist())
							&& this.playlist.isCurrentIndex(index);
					if (isPlayingTrack) {
						audioSvc.startPosition = 0;
						audioSvc.setResumePlayback(false);
						audioSvc.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setPlaybackPosition(
									this.playlist.getSource(index), 0);
						}
						shouldRefresh = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setPlaybackPosition(
								this.playlist.getSource(index), 0);
						shouldRefresh = true;
					}
					if (shouldRefresh) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the downloaded file through the bound service, or with a DELETE start
			// command when none is bound.
			case 19:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist
							.getItem(index);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService
									.deleteDownload(audioItem.source);
						} else {
							Intent deleteIntent = new Intent(
									"com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
									audioItem.source);
							startService(deleteIntent);
						}
					}
				}
				break;
			// Stores the item, then shows the progress dialog; onPrepareDialog starts the actual
			// fetch.
			case 6: {
				AudioItem audioItem;
				if (this.playlist != null && (audioItem = this.playlist
						.getItem(index)) != null) {
					audioItem.type
							.isLiveStream();
					this.pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_FETCH_TRACK_INFO);
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The request code 1, 2 or 3 selects ringtone, notification or alarm. It doubles as the
	 * permission request code, so onRequestPermissionsResult can tell which sound to set.
	 */
	private void requestRingtonePermission(int requestCode, int index) {

		// Stored so callbacks arriving after a dialog or permission prompt still know the action
		// and track.
		this.permissionRequestCode = requestCode;
		this.permissionRequestTrack = index;

		if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Show an explanation to the user asynchronously; after the user
			// accepts the explanation, the permission is requested again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show dialog to explain why permission is needed
				String message = getString(R.string.file_save_permission_request);
				// Only OK requests the permission with the stored code; Cancel or any other button
				// clears the stored request.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Audio239934.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode
							);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionRequestTrack = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestTrack = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			} else {
				// Permission hasn't been requested, yet, ask for permission
				ActivityCompat.requestPermissions(
						Audio239934.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode
				);
			}
		} else {
			// Storage permission is already granted, so the sound is set now and the stored
			// request cleared.
			switch (requestCode) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}

			this.permissionRequestCode = -1;
			this.permissionRequestTrack = -1;
		}
	}
	
	private void showPermissionDialog(
			String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener
	) {
		// Both buttons share one listener, which tells them apart by the button constant; back or
		// outside taps go to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}
    
    @Override
    public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults
	) {
		// The stored track from requestRingtonePermission is used because the callback receives
		// only the request code. Denied or empty results set nothing.
		switch (requestCode) {
			case 1: {
				// If request is granted, set the ringtone
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(this.permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is granted, set the notification sound
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(this.permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is granted, set the alarm sound
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(this.permissionRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The stored request is cleared after any result, including codes handled by the
		// superclass.
		this.permissionRequestCode = -1;
		this.permissionRequestTrack = -1;
	}
    
	/**
	 * Explains the need for write-settings access, then on OK opens the system write-settings
	 * screen for this package. onActivityResult resumes the flow under request code 50.
	 */
	private void requestSettingsPermission(int requestCode, int index) {
		this.permissionRequestCode = requestCode;
		this.permissionRequestTrack = index;

		// Show dialog to explain need to get permission
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Send user to app settings to enable WRITE_SETTINGS permission
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI makes the settings screen open for this app.
					intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
					Audio239934.this.startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					permissionRequestTrack = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionRequestTrack = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

    private boolean canWriteSettings() {
    	boolean canWriteSettings = true;
    	
    	// Before API 23 (M) the permission is granted at install, so true is returned without
    	// asking.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		canWriteSettings = Settings.System.canWrite(this);
    	}
    	
    	return canWriteSettings;
    }

	/**
	 * Clears the pending fetch and then fills the info fields on the UI thread through the
	 * handler. With no handler nothing is shown.
	 */
	void showTrackInfo(
			final AudioItem audioItem,
			final StreamMetadata metadata
	) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;

		// Must set fields on UI thread
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss spinning dialog
					removeDialog(DIALOG_FETCH_TRACK_INFO);

					String newLine = System.getProperty("line.separator");

					// Fill in the stream metadata if present
					if (metadata != null
							&& metadata != StreamMetadata.empty()) {
						// Example: item "Station", song "Track A" gives "Station", two line
						// separators, then "Track A". With no song title only the item title is
						// used.
						if (metadata.getSongTitle().length() > 0) {
							Audio239934.this.trackInfoTitle = audioItem.title
									+ newLine + newLine + metadata.getSongTitle();
						} else {
							Audio239934.this.trackInfoTitle = audioItem.title;
						}
						StringBuilder sb = new StringBuilder();
						// Builds five lines: online or offline from streamStatus, current and
						// unique listeners, peak, maximum and bitrate.
						sb.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline));
						sb.append(newLine);
						sb.append(getString(
								R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_peak_listeners,
								metadata.peakListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_max_listeners,
								metadata.maxListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_bitrate,
								metadata.bitrate));
						Audio239934.this.trackInfoShoutcast = sb.toString();
					} else {
						Audio239934.this.trackInfoTitle = audioItem.title;
						Audio239934.this.trackInfoShoutcast = "";
					}
					// Stream metadata has no artist, album or year, so those sections are hidden
					// by refreshTrackInfoViews.
					Audio239934.this.trackInfoArtist = "";
					Audio239934.this.trackInfoAlbum = "";
					Audio239934.this.trackInfoYear = "";
					Audio239934.this.trackInfoDescription = audioItem.description;
					Audio239934.this.trackInfoScrollY = 0;
					Audio239934.this.showingTrackInfo = true;

					// Show the track info dialog
					showDialog(DIALOG_TRACK_INFO);

					// Logs whether the source differs from the last source recorded as invalid.
					if (isNewTrackInfoUrl(audioItem.source)) {
						Analytics.logEvent("Audio", "Show Track Info",
								"Valid 7.html");
					} else {
						Analytics.logEvent("Audio", "Show Track Info",
								"Invalid 7.html");
					}
				}
			});
		}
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
		if (this.pendingTrackInfoItem != null) {
			this.pendingTrackInfoItem.artist = trackInfoArtist;
			this.pendingTrackInfoItem.album = trackInfoAlbum;
			this.pendingTrackInfoItem.year = trackInfoYear;
		}
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
	}

	/**
	 * Fills the info dialog's views from the track-info fields while the info is showing; the
	 * dialog is refreshed this way each time it is prepared.
	 */
	void refreshTrackInfoViews() {
		// Runs only while the dialog is flagged as showing and its view exists. Each section below
		// is hidden with its heading and rule when its field is null or empty.
		if (!this.showingTrackInfo || this.trackInfoView == null) {
			return;
		}

		// Title
		TextView textView = (TextView) this.trackInfoView
				.findViewById(R.id.title_text);
		// An empty title is replaced by the track_has_no_title string rather than hidden.
		if (textView != null) {
			if (this.trackInfoTitle != null
					&& this.trackInfoTitle.length() > 0) {
				textView.setText(this.trackInfoTitle);
			} else {
				textView.setText(getString(R.string.track_has_no_title));
			}
		}

		// Artist
		View heading = this.trackInfoView
				.findViewById(R.id.artist_heading);
		View line = this.trackInfoView
				.findViewById(R.id.artist_line);
		textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
		if (this.trackInfoArtist != null
				&& this.trackInfoArtist.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(this.trackInfoArtist);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		// Album
		heading = this.trackInfoView
				.findViewById(R.id.album_heading);
		line = this.trackInfoView
				.findViewById(R.id.album_line);
		textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
		if (this.trackInfoAlbum != null
				&& this.trackInfoAlbum.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(this.trackInfoAlbum);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		// Year
		heading = this.trackInfoView.findViewById(R.id.year_heading);
		line = this.trackInfoView.findViewById(R.id.year_line);
		textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
		if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(this.trackInfoYear);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		// Shoutcast data
		heading = this.trackInfoView
				.findViewById(R.id.shoutcast_heading);
		line = this.trackInfoView
				.findViewById(R.id.shoutcast_line);
		textView = (TextView) this.trackInfoView
				.findViewById(R.id.shoutcast_text);
		if (this.trackInfoShoutcast != null
				&& this.trackInfoShoutcast.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(this.trackInfoShoutcast);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		// Description
		heading = this.trackInfoView
				.findViewById(R.id.description_heading);
		line = this.trackInfoView
				.findViewById(R.id.description_line);
		textView = (TextView) this.trackInfoView
				.findViewById(R.id.description_text);
		if (this.trackInfoDescription != null
				&& this.trackInfoDescription.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(this.trackInfoDescription);
				textView.setVisibility(View.VISIBLE);

				// Restore scroll position
				final ScrollView scrollView = (ScrollView) this.trackInfoView
						.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// scrollTo is posted so it runs after the new text is laid out; before layout
					// the content height would limit the offset.
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0,
									Audio239934.this.trackInfoScrollY);
						}
					});
				}
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null source or for one equal to the last invalid source. In that case
	 * onPrepareDialog skips the network fetch.
	 */
	private boolean isNewTrackInfoUrl(String audioUrl) {
		return audioUrl != null
				&& !audioUrl.equals(lastInvalidTrackInfoUrl);
	}

	/**
	 * Builds the managed dialogs. The info view is inflated here and kept in trackInfoView for
	 * refreshTrackInfoViews and for saving the scroll offset.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			// Inflate the layout
			this.trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							// Closing the dialog clears the flag so it is not reopened after
							// recreation.
							Audio239934.this.showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface d) {
							Audio239934.this.showingTrackInfo = false;
						}
					}).create();
			break;
		}

		case DIALOG_FETCH_TRACK_INFO: {
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;

			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					// Cancelling the spinner cancels the running task and removes the dialog, so
					// the next showDialog builds a new one.
					if (Audio239934.this.trackInfoTask != null) {
						Audio239934.this.trackInfoTask.cancel(true);
						Audio239934.this.trackInfoTask = null;
						Audio239934.this.pendingTrackInfoItem = null;
						removeDialog(DIALOG_FETCH_TRACK_INFO);
					}
				}
			});
			break;
		}

		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	/**
	 * Runs on each showDialog. The info dialog is refilled from the fields, and the progress
	 * dialog starts a fetch chosen by the kind of the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			refreshTrackInfoViews();
		} else {
			if (id == DIALOG_FETCH_TRACK_INFO) {
				final AudioItem audioItem = this.pendingTrackInfoItem;
				if (audioItem != null) {
					// For a live stream, the source URL is fetched as stream metadata. A source
					// last found invalid skips the fetch and shows the dialog with empty metadata.
					if (audioItem.type.isLiveStream()) {
						if (isNewTrackInfoUrl(audioItem.source)) {
							this.pendingTrackInfoItem = audioItem;
							MetadataFetchTask.ResultListener trackInfoListener = new Audio239934_TrackInfoResultListener(this, audioItem);
							MetadataFetchTask metadataTask = new MetadataFetchTask(
									trackInfoListener
							);
							this.trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{audioItem.source});
						} else {
							showTrackInfo(audioItem, StreamMetadata.empty());
						}
					} else {
						this.pendingTrackInfoItem = audioItem;
						MetadataCallback trackInfoListener = new Audio239934_TrackInfoMetadataCallback(this, audioItem);
						// Asset tracks are read through a file descriptor from the assets.
						// Example: folder "audio" and source "a.mp3" open "audio/a.mp3"; a null or
						// empty folder uses the source alone.
						if (audioItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(
									trackInfoListener
							);
							this.trackInfoTask = assetTask;
							try {
								String filename = audioItem.source;
								String folder = this.playlist != null ? this.playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
							} catch (IOException e) {
								// Opening the asset failed, so the info dialog shows what the item
								// itself says.
								e.printStackTrace();
								// Must call on UI thread
								if (this.handler != null) {
									this.handler.post(new Audio239934_TrackInfoFallbackRunnable(this, audioItem));
								}
							}
						} else {
							// Any other track is read by FileInfoTask using its source string.
							FileInfoTask fileTask = new FileInfoTask(
									trackInfoListener);
							this.trackInfoTask = fileTask;
							fileTask.execute(new String[]{audioItem.source});
						}
					}
				} else {
					// Must call on UI thread
					if (this.handler != null) {
						// No pending item: the failure is reported on the UI thread and logged.
						this.handler.post(new Audio239934_UnableToGetTrackInfoRunnable(this));
					}
					Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 50 is the code used by requestSettingsPermission. If the user granted the setting, the
		// stored request resumes with the storage permission step; otherwise it is dropped.
		case 50:
			if (canWriteSettings()) {
				// User should have granted this, finish the permission
				// request
				if (this.permissionRequestCode != -1
						&& this.permissionRequestTrack != -1) {
					requestRingtonePermission(this.permissionRequestCode,
							this.permissionRequestTrack);
				}
			} else {
				this.permissionRequestCode = -1;
				this.permissionRequestTrack = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false.
		return (telephonyManager == null)
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
    
    /**
     * Needs mounted external storage, a list and a valid index. Live streams are refused, as is a
     * ringtone on a device without telephony. The item, folder and type then go to
     * SetRingtoneService as a start command.
     */
    private void setRingtone(int index, int ringtoneType) {
    	String extStorageState = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			if (this.playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem audioItem = this.playlist.isValidIndex(index)
						? this.playlist.getItem(index)
						: null;
			if (audioItem == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			} else {
				if (audioItem.type.isLiveStream()) {
					// Show unable to set ringtone message
					String typeLabel = getRingtypeLabel(ringtoneType);
					String text = getString(
							R.string.unable_to_set_live_stream,
							typeLabel);
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					return;
				}
				if (!isPhone()
						&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					// Not a phone, cannot set ringtone
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra(
						"com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM",
						audioItem);
				intent.putExtra(
						"com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER",
						this.playlist.folder);
				intent.putExtra(
						"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
				startService(intent);
			}
    	} else {
			// Storage is not mounted, so the message names the sound type that could not be set.
			String typeLabel = getRingtypeLabel(ringtoneType);
			String text = getString(
					R.string.unable_to_set_no_external_storage,
					typeLabel);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    	}
	}
    
    private String getRingtypeLabel(int ringtoneType) {
		String typeLabel;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeLabel = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types used by this screen have labels.
			throw new IllegalArgumentException("Invalid type: "
					+ ringtoneType);
		}
		return typeLabel;
    }
    
	/**
	 * Example: title "Psalm 1", album "Songs", no artist, year "2001" and URL "track.mp3" give
	 * "Psalm 1 (Songs, 2001) track.mp3". Without a title only the URL is used. A non-empty
	 * result is wrapped in listening_to.
	 */
	private String getItemDescription(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			// <title> (<album>, <artist>, <year>) <url>
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				// Empty strings count as missing. Example: no album, artist "A" and year "1999"
				// append " (A, 1999)".
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
							if (hasYear) {
								title += ", " + year;
							}
						} else if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// For URL items the source follows the title after a space.
				if (audioItem.isUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.source;
				}
				text = title;
			} else {
				// URL
				String url = audioItem.source;
				// With no title the source is used as the text, whether or not it is a URL.
				if (url != null && url.length() > 0) {
					text = audioItem.source;
				}
			}
		}
		// An empty result stays empty, so callers can test its length and pick a fallback.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands this list to the service and starts at the list's current index, or at 0
			// with no list. Without a service, play, pause and stop do nothing.
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					
					Intent intent = new Intent(
							this.audioService.getPlayAction(),
							null,
							this,
							this.audioService.getClass()
					);
					int trackIndex = this.playlist != null
										? this.playlist.getCurrentIndex()
										: 0;
					intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);

					// Track event
					eventName();
					getString(R.string.Audio239934_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio239934");
					return;
				}
			} else
			if (viewId == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(),
							null, this, this.audioService.getClass()));
					return;
				}
			} else
			if (viewId == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass()));
					return;
				}
			} else
			if (viewId == R.id.prev) {
				// When the service holds this list, prev and next are sent to it. Otherwise only
				// the local current index moves and the rows redraw; with no list a toast shows.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(
							this.audioService.getPreviousAction(),
							null,
							this,
							this.audioService.getClass()
					));
					return;
				} else if (this.playlist != null) {
					this.playlist.previous();
					
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			} else
			if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(this.audioService.getNextAction(),
							null, this, this.audioService.getClass()));
					return;
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			} else
			if (viewId == R.id.indicator_shuffle) {
		        // The shuffle button toggles between the two modes and shows a toast naming the
		        // new state.
		        Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					String msg = getString(R.string.audio_shuffle_is_on);
		        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
				} else {
					String msg = getString(R.string.audio_shuffle_is_off);
		        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
				}
			} else
			if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Expands the refresh item's action view when the item exists; otherwise it records the
	 * request for onCreateOptionsMenu.
	 */
	private void setRefreshPending() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshPending = false;
		} else {
			this.refreshPending = true;
		}
	}
	
	/**
	 * The pending flag is cleared even when there is no menu item to collapse.
	 */
	private void clearRefreshPending() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshPending = false;
	}
	
	private void updatePlaybackUi() {
		// Looked up on each call, and nothing is done when the layout has no seek bar.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar == null) {
			return;
		}
		// While the service plays this list the seek bar ranges over the track duration. The title
		// is rewritten only if the view is not cached yet or the status is empty or the no_track
		// text.
		if (this.audioService != null && isCurrentPlaylistPlaying()) {
			this.seekBar.setEnabled(true);
			if (this.audioService.hasTrack()) {
				this.seekBar.setMax(this.audioService.getDuration());
				if (this.trackTitleView == null || this.statusText == null
						|| this.statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				// A position of -1 shows as 0 and "0:00".
				int position = this.audioService.getCurrentPosition();
				if (position != -1) {
					this.seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				position = this.audioService.getDuration();
				if (position != -1) {
					setTotalTime(TimeFormatter.format(position));
				} else {
					setTotalTime("0:00");
				}
				// Starts the one-second progress loop; progressRunnable keeps reposting itself
				// only while the service reports playing.
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressRunnable, 1000);
				}
			} else {
				this.seekBar.setProgress(0);
			}
			
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(
						SeekBar seekBar,
						int progress,
						boolean fromUser
				) {
					// Only user drags seek, and only while the service still holds this list;
					// service-driven progress updates are ignored here.
					if (fromUser
							&& Audio239934.this.audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							Audio239934.this.audioService.seekTo(progress);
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

	        setPlayButtonVisible(this.audioService.isPlaying());
		} else {
			// Idle state: controls reset, title set to no_track, blinking stopped, and every row
			// rebound so none shows as playing.
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
	        setPlayButtonVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			showBlinker();
			
			// force a call to onBindViewHolder
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Any cache status, download, delete or load broadcast redraws every row, since each row shows
	 * its track's cache state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts while another playlist is in the service
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			// The state name is parsed with valueOf. Stopped resets the time and clears a real
			// title, Playing refreshes the whole UI, Paused starts the blinking, and Preparing
			// shows the new title and resets the time.
			if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
				intent.getIntExtra(
						"com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);
				switch (state) {
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");

					setPlayButtonVisible(false);

					// Stop blinker and clear the title
					showBlinker();
					// A title already equal to no_track is left as is.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updatePlaybackUi();
			        setPlayButtonVisible(true);
					showBlinker();
					break;

				case Paused:
			        setPlayButtonVisible(false);

					if (blinker != null) {
						blinker.start();
					}
					break;

				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
			        setPlayButtonVisible(true);

					// Stop blinker and reset time
					showBlinker();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				default:
					break;
				}

				// force a call to onBindViewHolder
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are rebound after any state change so the playing row's look follows the
				// service.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				// Position change
		        if (seekBar != null) {
			        // The bar and the elapsed time follow the broadcast position, defaulting to 0.
			        int position = intent.getIntExtra(
			        		"com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
			        seekBar.setProgress(position);
			        setCurrentTime(TimeFormatter.format(position));
		        }
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped and a real title is
				// shown, new text is blanked instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getPlayerState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
				// The error message replaces the title line; a null message changes nothing.
				String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED replace this list with the manager's
	 * current playlist, NOT_LOADED falls back to expanding, and ERROR clears refresh progress
	 * after a failed expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev18.hebrewaudiobible.Audio239934.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the list is replaced, because afterwards the comparison would
				// use the new list. It is true when the service holds no list or the same
				// playlist, and false with no service.
				boolean wasSameAsPlaying = false;
				if (audioService != null) {
					wasSameAsPlaying = audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist);
				}
				// The saved modes override whatever modes the loaded list carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loaded = Audio239934_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode =  repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					
					refreshAdapter();
					
			        updateShuffleIndicator(getShuffleMode());
			        updateRepeatIndicator(getRepeatMode());
			        
			        // The loaded list is saved back through the manager.
			        savePlaylist();
			        
					// The service gets the new instance only if it was playing this playlist or
					// none.
					if (wasSameAsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved list, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239934.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as LOADED without the save, because the expand request already asked
				// the manager to save.
				boolean wasSameAsPlaying = false;
				if (audioService != null) {
					wasSameAsPlaying = audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist expanded = Audio239934_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode =  repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					
					refreshAdapter();
					
			        updateShuffleIndicator(getShuffleMode());
			        updateRepeatIndicator(getRepeatMode());
			        
					if (wasSameAsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Ends the refresh progress started by expandPlaylist.
				clearRefreshPending();
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239934.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239934.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent
						.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name it does not know.
					// Only ERROR_EXPANDING changes the screen.
					PlaylistStatus presult = PlaylistStatus.valueOf(status);
					switch (presult) {
					case ERROR_SAVING:
						return;
					case ERROR_LOADING:
						return;
					case ERROR_EXPANDING:
						clearRefreshPending();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239934.PlaylistManager.action.LOAD",
				null, this, Audio239934_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
				"Audio239934_playlist.json");
		// 0 is passed when track info is involved, and one day otherwise.
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239934.PlaylistManager.action.SAVE",
				null, this, Audio239934_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
				"Audio239934_playlist.json");
		// The list is published to the manager before the request starts, the same order
		// expandPlaylist uses.
		Audio239934_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setPlayButtonVisible(boolean visible) {
		// The argument means "playing". It is forced false unless the service holds this list, and
		// play and pause are then shown one at a time.
		visible = visible && isCurrentPlaylistPlaying();
		
        if (this.playButton == null) {
	        this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
    		if (visible) {
        		this.playButton.setVisibility(View.GONE);
    		} else {
        		this.playButton.setVisibility(View.VISIBLE);
    		}
        }

        if (this.pauseButton == null) {
	        this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
    		if (visible) {
        		this.pauseButton.setVisibility(View.VISIBLE);
    		} else {
        		this.pauseButton.setVisibility(View.GONE);
    		}
        }
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// SEQUENTIAL draws in the accent colour, SHUFFLE in the foreground colour.
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(this.accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			
			case SHUFFLE:
				indicator.setColorFilter(this.foregroundColor,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(this.accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// OFF uses the plain repeat icon in the accent colour. ONE_TRACK uses the repeat-one
			// icon and ALL_TRACKS the plain icon, both in the foreground colour.
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(this.accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(this.foregroundColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
				indicator.setColorFilter(primaryColor);
				indicator.setColorFilter(this.foregroundColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(this.accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Created once with empty text and reused.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * The time views are cached after the first lookup; a layout without them is tolerated.
	 */
	private void setTotalTime(String totalTime) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(currentTime);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing, so saved state and later
		// comparisons still see the text.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Stops blinking and forces the elapsed time visible; it does nothing until the time view has
	 * been looked up.
	 */
	private void showBlinker() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Gives the service a newly produced list while keeping its place. If the service holds
	 * another playlist, it keeps that list and nothing changes.
	 */
	private void syncPlaylist(Playlist p) {
		AudioService audioSvc = this.audioService;
		if (audioSvc == null || p == null) {
			return;
		}
		Playlist audioPlaylist = audioSvc.getPlaylist();
		if (audioPlaylist != null) {
	    	Playlist.validate();
			
	    	// If the service already holds the current list, keep its position
			if (!audioPlaylist.isIdenticalTo(this.playlist)) {
				// The new list must match the audio service queue
				if (!audioPlaylist.isSamePlaylist(p)) {
					return;
				}
				// The service's current index is kept if it still points at the service's current
				// item. Otherwise that item is looked up in the new list by item, then by source.
				// Example: index -1 and the item at 5 in the new list gives 5.
				int currentIndex = audioPlaylist.getCurrentIndex();
				if (currentIndex == -1
						|| !AudioItem.areSame(audioPlaylist
								.getItem(currentIndex), audioSvc
								.getCurrentItem())) {
					// Look for the service's current track in the new list
					AudioItem currentItem = audioSvc.getCurrentItem();
					if (currentItem != null) {
						currentIndex = p.indexOf(currentItem);
						if (currentIndex == -1) {
							currentIndex = p.indexOfSource(currentItem.source); 
						}
					} else {
						currentIndex = -1;
					}
				}

				// An index the new list cannot hold leaves its current index unchanged.
				if (p.isValidIndex(currentIndex)) {
					p.setCurrentIndex(currentIndex);
				}
			}
			
			// The new list takes over the service's player state before being handed over.
			p.playerState = audioSvc.getPlayerState();
		}
      	// Set new playlist
		audioSvc.setPlaylist(p);
		audioSvc.startPosition = 0;
	}
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder exposes the service through a reference that is read once here.
			Audio239934.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference
					.get();
			Audio239934.this.serviceBound = true;

			// The UI refreshes first; a paused service on this list starts the blinking.
			updatePlaybackUi();

			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
		      	// Sync the activity's playlist with the service's playlist
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service with no list or an empty one takes this screen's list. One holding the
				// same playlist keeps its own instance, which this screen and the adapter adopt.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else if (playlist.isSamePlaylist(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}

				// Start the requested track, or the first track if asked to
				if (autoPlayTrack >= 0) {
					// Same start rule as refreshAdapter: stopped, or paused on another list. The
					// request is consumed either way.
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startFromFirstTrack = false;
				} else if (startFromFirstTrack) {
					// Starts the first track of the list.
					playTrack(0);
					startFromFirstTrack = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; the service reference is kept until onDestroy.
			Audio239934.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			Audio239934.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
					.get();
			Audio239934.this.cacheServiceBound = true;

			// Sets the shared cache file before asking the service to merge the file named for
			// this screen.
			Audio239934.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Audio239934.this.audioCacheService.mergeAndDeleteCache("Audio239934_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio239934.this.cacheServiceBound = false;
			Audio239934.this.cacheServiceListener = null;
		}
	};

	/**
	 * Walks the list off the UI thread and brings each cache entry in line with the files on disk
	 * and the player state. It returns whether anything changed; activity must be set before
	 * execute, since doInBackground reads it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

		Audio239934 activity;

		@Override
		protected final Object doInBackground(Object... voidArray) {
			boolean dirty = false;
			if (this.activity.playlist != null
					&& this.activity.audioCacheService != null) {
				// With caching disabled no file counts as present, so saved entries are marked
				// unsaved.
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean retryQueued = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					// When another list is playing, AudioItem.empty() is used as the current item,
					// so no row matches it.
					boolean playing = this.activity.playlist
							.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When another list is playing, empty() is used so that no item matches as the
					// current one.
					AudioItem currentItem = playing ? this.activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist
							.size();
					for (int i = 0; i < count; ++i) {
						// Cancellation is checked before each item, so onStop can end a long walk
						// early.
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = this.activity.playlist
								.getItem(i);
						if (audioItem != null) {
							String url = audioItem.source;
							boolean sameTrack = audioItem
									.isSameItem(currentItem);
							if (this.activity.audioCacheService
									.isLoaded(url)) {
								CacheItem cacheItem = this.activity.audioCacheService
										.getItem(url);
								// A saved entry whose file is gone is marked unsaved. A
								// just-downloaded entry becomes saved if its file exists and
								// returns to READY otherwise.
								if (cacheItem.saved) {
									// Downloaded state - see if file exists
									boolean fileExists = false;
									if (cacheEnabled
											&& this.activity.audioCacheService != null) {
										if (cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											String filepath = this.activity.audioCacheService
													.getPath(url);
											File localFile = new File(filepath);
											if (localFile.exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										this.activity.audioCacheService
												.setSaved(url, false);
										dirty = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Just completed downloading - see if file
									// exists
									boolean fileExists = false;
									if (cacheEnabled
											&& this.activity.audioCacheService != null) {
										if (cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											String filepath = this.activity.audioCacheService
													.getPath(url);
											File localFile = new File(filepath);
											if (localFile.exists()) {
												fileExists = true;
											}
										}
									}
									if (fileExists) {
										this.activity.audioCacheService
												.setSaved(url, true);
									} else {
										this.activity.audioCacheService
												.setStatus(
														url,
														CacheItem.CacheState.READY);
									}
									dirty = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued downloadable items are requested
								// again. Otherwise a PLAYING or STREAMING mark on a track that is
								// not current is reset to STOPPED.
								if (retryQueued
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable()
											&& !audioItem.type
													.isLiveStream()) {
										this.activity.audioCacheService
												.download(audioItem.source);
									}
								}
								// If not the same track, reset the playing or
								// streaming state
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playing || !sameTrack))
								{
									this.activity.audioCacheService
											.setStatus(
													url,
													CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}
							// If the same track, set playing, streaming, paused
							// state
							if (playing && sameTrack) {
								// The current track is marked STREAMING or PLAYING while playing,
								// or PAUSED, and the change sets dirty so the rows redraw.
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService
											.isStreaming()) {
										this.activity.audioCacheService
												.setStatus(url,
														CacheItem.CacheState.STREAMING);
									} else {
										this.activity.audioCacheService
												.setStatus(url,
														CacheItem.CacheState.PLAYING);
									}
									dirty = true;
								} else if (this.activity.audioService
										.isPaused()) {
									this.activity.audioCacheService
											.setStatus(url, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the file checks run; play marks are left as
					// they are.
					int count = this.activity.playlist
							.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = this.activity.playlist
								.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String url = audioItem.source;
						if (this.activity.audioCacheService
								.isLoaded(url)) {
							CacheItem cacheItem = this.activity.audioCacheService
									.getItem(url);
							if (cacheItem.saved) {
								// Downloaded state - see if file exists
								boolean fileExists = false;
								if (cacheEnabled
										&& this.activity.audioCacheService != null) {
									if (cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										String filepath = this.activity.audioCacheService
												.getPath(url);
										File localFile = new File(filepath);
										if (localFile.exists()) {
											fileExists = true;
										}
									}
								}
								if (fileExists) {
									continue; // File exists, nothing to do
								}
								this.activity.audioCacheService.setSaved(
										url, false);
								dirty = true;
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Just completed downloading - see if file
								// exists
								boolean fileExists = false;
								if (cacheEnabled
										&& this.activity.audioCacheService != null) {
									if (cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										String filepath = this.activity.audioCacheService
												.getPath(url);
										File localFile = new File(filepath);
										if (localFile.exists()) {
											fileExists = true;
										}
									}
								}
								if (fileExists) {
									this.activity.audioCacheService.setSaved(
											url, true);
								} else {
									this.activity.audioCacheService.setStatus(
											url, CacheItem.CacheState.READY);
								}
								dirty = true;
							}
						}
					}
				}
			}
			// The flag is boxed as the task's result for onPostExecute.
			return new Boolean(dirty);
		}

		@Override
		protected final void onPostExecute(Object object) {
			boolean dirty = (Boolean) object;
			// Rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && dirty && this.activity.recyclerView != null) {
				// Force the adapter to redraw data items
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Keys for the instance state; onSaveInstanceState writes them and onCreate reads them.
	 */
	static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	static final String LAST_BAD_7_HTML = "LastBad7Html";
	static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static final String STATUS_TEXT = "StatusText";
	static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	static final String REFRESH_PENDING = "StartProgressWhenActionReady";
	static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Dialog ids for showDialog and removeDialog, matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_FETCH_TRACK_INFO = 3;
	/**
	 * Each tick flips the elapsed-time view between visible and invisible. The Paused state starts
	 * it, and showBlinker stops it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Example: blinkVisible false hides the time and flips the flag to true, and the next
			// tick shows it again.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible;
	/**
	 * Updates the bar and elapsed time, then reposts itself after 1000 ms only while the service
	 * reports playing, so pausing ends the loop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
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
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};
	/**
	 * The running track-info fetch; the progress dialog's cancel and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The info dialog's content view, created in onCreateDialog and read when filling the dialog
	 * and saving the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Info dialog contents, kept so the dialog can be rebuilt the same after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; if it is still set when state is saved, onCreate
	 * treats track info as wanted again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * volatile, so writes from any thread are visible to the UI-thread reads in isNewTrackInfoUrl.
	 */
	volatile String lastInvalidTrackInfoUrl;
	boolean showingTrackInfo;
	/**
	 * Created with the activity on the UI thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();
	private boolean serviceBound;
	private boolean serviceBinding;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy.
	 */
	private AudioService audioService;
	/**
	 * Track index to start once both list and service exist; -1 means none.
	 */
	private int autoPlayTrack;
	/**
	 * Passed to NowPlayingFormatter.getTitle for fallback share text; -1 from the constructor.
	 */
	int listenIndex;
	private boolean startFromFirstTrack;
	/**
	 * Feature switches for the context menu, fixed in the constructor.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean showShareAction;
	/**
	 * Pending ringtone request code 1, 2 or 3 and its track; -1 when no request is pending.
	 */
	private int permissionRequestCode;
	private int permissionRequestTrack;
	private PlayerType playerType;
	/**
	 * Null until the cache connection; download, delete and cancel actions use it when present and
	 * fall back to start commands.
	 */
	private AudioCacheService audioCacheService;
	
	/**
	 * Set from bindService's return value in onStart and reset in onStop or on disconnection.
	 */
	private boolean cacheServiceBound;

}
