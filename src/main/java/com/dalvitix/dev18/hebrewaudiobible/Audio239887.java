/*
 * Runs one audio playlist screen. It builds or loads the track list, shows it in a RecyclerView,
 * and turns play, pause, stop, seek, shuffle and repeat requests into start intents for a bound
 * AudioService. onStart binds the audio and cache services and registers four local broadcast
 * receivers, and onStop releases each of them; broadcasts from the services and the playlist
 * manager then keep the controls and rows in step. The playlist is built directly from resource
 * arrays or, when expandable, through Audio239887_PlaylistManager, which loads, expands and saves
 * it in the background and reports back by broadcast. Context-menu entries manage cached
 * downloads, set sounds after permission checks, share, and open a track-info dialog whose fetch
 * starts when its progress dialog is prepared.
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

/**
 * Serves as its own click listener for the transport buttons and as the adapter's context-menu and
 * item-click listener, so row taps arrive in onTrackSelected and row long-presses in
 * populateContextMenu.
 */
public class Audio239887 extends AndromoActivity implements 
		View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener {

	private static boolean firstLaunch = true;
	
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation, and other methods compare
	 * it with the no_track string to decide whether the visible title may be replaced.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu then
	 * expands the refresh item as soon as it has found it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists,
	 * and it is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track-info dialog 2 is up; the dialog's OK and cancel handlers clear it, and
	 * onSaveInstanceState reads the scroll position only while it is set.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * Asks refreshPlaylistView and the service connection to start track 0 once both the playlist
	 * and the service exist; each of them clears it after acting on it.
	 */
	private boolean startPlaybackPending;
	private Playlist playlist;
	/**
	 * Index passed to NowPlayingFormatter.getTitle when a share text would otherwise be empty; it
	 * starts at -1.
	 */
	int currentTrackIndex = -1;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Request code (1, 2 or 3) and row position held while a storage permission prompt or the
	 * system write-settings screen is open. -1 in either means nothing is pending; both are saved
	 * across recreation so the request survives a restart.
	 */
	private int pendingSoundType = -1;
	private int pendingSoundIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int accentColor = -536870913;
	private int controlsBackgroundColor;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound turns true in onServiceConnected, while serviceBindRequested marks a
	 * bindService call already made. onStart checks both so it never binds twice, and onStop
	 * unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Holds the result of bindService for the cache service; onStop unbinds only while it is true.
	 */
	private boolean cacheServiceBound;
	/**
	 * Context-menu switches. The ringtone, notification and alarm entries appear only when their
	 * flag is true, and the share flags control both menus.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareInContextMenu = true;
	private boolean shareInOptionsMenu = true;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Flipped by each blinker tick; decides whether the next tick shows or hides the current-time
	 * text.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate; stays -1 when no default display is returned.
	 */
	private int rotation = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
	 * used once the playlist and the service are both available and is then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheStateTask cacheStateTask;
	
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private TrackInfoLoader cacheServiceHandle;
	/**
	 * The running info fetch and the item it is for. pendingTrackInfoItem is saved in
	 * onSaveInstanceState and restored in onCreate, so preparing the re-shown progress dialog
	 * restarts the fetch after recreation.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem pendingTrackInfoItem;
	/**
	 * Uri compared by isTrackInfoChanged: a live stream whose source equals it skips the metadata
	 * fetch and shows only its own data. It is saved and restored with the instance state.
	 */
	volatile String lastInvalidInfoUrl;
	private View trackInfoView;
	/**
	 * Text shown by track-info dialog 2. Keeping it in fields lets onSaveInstanceState store it,
	 * so the dialog shows the same content after recreation; trackInfoScrollY restores its scroll
	 * position.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	
	/**
	 * Static, so one state object is shared by every instance of this activity and outlives each
	 * of them.
	 */
	private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();
	
	@Override
	protected final boolean checkActivityState() {
		return activityState.check(this, "none");
	}
    
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}	
	
	@Override
	protected final String getActivityTitle() { 
		return getString(R.string.Audio239887_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Wires the controls, restores saved state, then picks the playlist source. A playlist manager
	 * that is already active is reused; otherwise an expandable playlist is loaded through the
	 * manager, and a plain one is built at once from the four resource arrays and shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio239887_activity_title);

		// The controls layout is inflated into the stub. With NO_ID as inflated id the inflated
		// root keeps the id from its own layout, and a null result hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields because updatePlayPauseButtons swaps their
		// visibility; the other buttons only get this activity as click listener.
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

		ImageButton b = (ImageButton)findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.stop);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when the track info dialog was showing or still loading
		boolean trackInfoPending;
		// A saved ShowingTrackInfo flag or a saved GettingTrackInfo item marks the info dialog as
		// pending; that choice later sets the maximum age of the playlist load.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restoring the title keeps the status text across recreation; setTrackTitle also
			// stores it back into statusText.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingSoundType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingSoundIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
		} else {
			trackInfoPending = false;
		}
        
		// The AutoPlayTrack extra lets the launching intent name a track to start once the
		// playlist and the service are ready.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
        
		startPlaybackPending = false;
        
		// Without an active manager, the expandable check decides between a background load
		// through the manager and a direct build here.
		if (!Audio239887_PlaylistManager.isActive(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio239887_track_types, 
					R.array.Audio239887_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The load intent carries a maximum age of 86400000 ms (24 hours), or 0 while the
				// info dialog is showing or pending.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Non-expandable case: the playlist is built synchronously from the files, titles,
				// descriptions and types arrays, takes the stored shuffle and repeat modes, and is
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same id is given to the playlist built in expandPlaylist, so both routes
				// produce playlists with one identity.
				expander.id = "Audio239887/playlist_351664_214224_239887";
				Playlist.PlaylistExpander expanded = expander.addTracks(this,
						R.array.Audio239887_track_files, 
						R.array.Audio239887_track_titles,
						R.array.Audio239887_track_descriptions,
						R.array.Audio239887_track_types);
				expanded.loadMode = Playlist.LoadMode.AUTOMATIC;
				expanded.shuffleMode = getPlaylistMode();
				expanded.repeatMode = getRepeatMode();
				expanded.ownerClass = getClass().getName();
				playlist = expanded.build();
				refreshPlaylistView();
			}
		} else {
			// With an active manager, a fresh start recomputes the expandable flag, while a
			// recreation keeps the restored one.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio239887_track_types, 
						R.array.Audio239887_track_files);
				needRefreshAction = playlistExpandable;
			}
			// While the manager is still expanding, only the refresh progress is shown;
			// PlaylistManagerReceiver receives the finished playlist later with PLAYLIST_EXPANDED.
			if (Audio239887_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			} else {
				playlist = Audio239887_PlaylistManager.getPlaylist();
				refreshPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
		// -1 tells applyToolbarColors to take the accent color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * The accent comes from the argument, or from the toolbar theme when the argument is -1. The
	 * inactive color is then derived from the theme and that accent, or equals the accent when the
	 * theme attribute is 0. Play, pause, prev, next, the title and both times take the accent,
	 * while the shuffle and repeat indicators take the inactive color until updateShuffleButton or
	 * updateRepeatButton tints them again.
	 */
	private void applyToolbarColors(int accentColor) {
		if (accentColor == -1) {
			int attr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				int[] styleId = ThemeUtils.getToolbarColors(this, attr);
				this.accentColor = ThemeUtils.getActiveColor(styleId);
			}
		} else {
			this.accentColor = accentColor;
		}
		inactiveColor = this.accentColor;
		int attr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			int[] styleId = ThemeUtils.getToolbarColors(this, attr);
			inactiveColor = ThemeUtils.getInactiveColor(styleId, this.accentColor);
		}
		ImageView image;
		image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text;
		text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(this.accentColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(this.accentColor);
		}
		image = (ImageView)findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(this.accentColor);
		}
	}
	

	/**
	 * A background of -1 leaves the controls background unchanged. The accent is passed straight
	 * on, so -1 there also means take the accent from the theme.
	 */
	@Override
	protected final void applyColors(int controlsBackgroundColor, int accentColor) {
		if (controlsBackgroundColor != -1) {
			this.controlsBackgroundColor = controlsBackgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.controlsBackgroundColor);
			}
		}
		applyToolbarColors(accentColor);
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds and registers only what onStop released, so repeated start and stop cycles stay
	 * paired. It ends with updatePlaybackUi, which shows the service state, or the no-track state
	 * while the connection is still pending.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
		// service if it is not already running.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent =
					new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this,
							AudioService.class);
			serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Service broadcasts for state, now-playing text, position, track change and error all go
		// to AudioServiceReceiver.
		if (audioServiceReceiver == null) {
			IntentFilter ifilter =
					new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
			ifilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			ifilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
			ifilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
			ifilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, ifilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ifilter =
					new IntentFilter(
							"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
			ifilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ifilter);
			}

		}

		// Playlist manager results, loaded, not loaded, saved, expanded and error, go to
		// PlaylistManagerReceiver.
		if (playlistManagerReceiver == null) {
			IntentFilter ifilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239887.PlaylistManager.broadcast.PLAYLIST_LOADED");
			ifilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			ifilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239887.PlaylistManager.broadcast.PLAYLIST_SAVED");
			ifilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			ifilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239887.PlaylistManager.broadcast.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, ifilter);
			}
		}

		// The cache service is started so that downloads outlive this screen, and bound to take its
		// requests; its broadcasts refresh the rows, which show each track's cache state.
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			// The flag takes the return value of bindService, so it is true as soon as the bind is
			// under way, before the connection arrives.
			cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Status change, downloaded, deleted and loaded broadcasts from the cache service each
		// redraw the rows.
		if (audioCacheServiceReceiver == null) {
			IntentFilter ifilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
			ifilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
			ifilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
			ifilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, ifilter);
		}
		
		updatePlaybackUi();
	}
	
	/**
	 * When the screen comes back, an expandable playlist is checked again: EXPANDED status expands
	 * it anew, and SAVED status reloads it with the same 24-hour age limit that onCreate uses.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio239887_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
	
	/**
	 * Stores the list position and player state whenever the screen leaves the foreground, before
	 * it can be killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
	}
	

	/**
	 * Saves the playlist first, while the fields still hold the screen's playlist, then releases
	 * everything onStart acquired. Each release is guarded by its own flag or field, so nothing is
	 * unbound or unregistered twice.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save playlist
		if (playlistExpandable) {
			// No save is started while the manager is already saving or expanding.
			if (!Audio239887_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// serviceBindRequested counts too, so a bind whose connection has not arrived yet is still
		// undone.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Dropping the cached views makes the next update look them up again; updatePlaybackUi
		// also treats a null trackTitleView as a reason to replace the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * Cancels a running info fetch and stops the blinker before the activity goes. The service
	 * reference is dropped here rather than in onStop, so playTrack can still use it after a
	 * disconnect while the activity lives.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		audioService = null;
		
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}
	
	/**
	 * Marks a configuration change in progress; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes exactly the keys that onCreate reads back. The scroll position is stored only while
	 * the info dialog shows; otherwise no value is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) { 
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastInvalidInfoUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putInt("PendingPermissionType", pendingSoundType);
		outState.putInt("PendingPermissionTrack", pendingSoundIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) { 
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Puts a playlist built with the same id, modes and owner as the direct build into the
	 * manager, with no tracks added here, then sends EXPAND with the four resource array ids and
	 * the file name Audio239887_playlist.json, asking for a save afterwards. The result arrives as
	 * PLAYLIST_EXPANDED, and the refresh item shows progress meanwhile.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239887.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio239887_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio239887/playlist_351664_214224_239887";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio239887_PlaylistManager.setPlaylist(expander.build());
		serviceIntent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio239887_track_files);
		serviceIntent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio239887_track_titles);
		serviceIntent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio239887_track_descriptions);
		serviceIntent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio239887_track_types);
		serviceIntent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", 
				"Audio239887_playlist.json");
		serviceIntent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true);
		startService(serviceIntent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use, otherwise hands the new playlist to the existing one, then
	 * scrolls to the stored listIndex. With the service bound, a pending AutoPlayTrack or
	 * startPlaybackPending starts playback only when the service is stopped, or paused on another
	 * playlist; the request is consumed either way. For example, autoPlayTrack 3 with the service
	 * paused on this same playlist plays nothing and resets autoPlayTrack to -1.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(
					this, 
					this, 
					this, 
					playlist, 
					R.layout.audio_list_row_audio239887);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// listIndex is written by savePlaybackPosition, which runs in onPause and before a
		// refresh.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int i = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(i);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean currentPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !currentPlaylistActive)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				startPlaybackPending = false;
			} else {
				if (startPlaybackPending) {
					boolean currentPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !currentPlaylistActive)) {
						playTrack(0);
					}
					startPlaybackPending = false;
				}
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventKey();
		getString(R.string.Audio239887_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio239887");
	}

	/**
	 * Sets the current index, gives the whole playlist to the service and sends its play action
	 * with the index, starting at position 0 without resuming a saved one. Nothing is sent when
	 * the adapter has no item at that position or audioService is null. trackTitleView is nulled
	 * so that updatePlaybackUi takes the new now-playing text.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			// After a disconnect audioService still holds the old service while serviceBound is
			// false, so the play intent is also used to bind again.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
	
	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE. Unlike getPreferences, which is private to this
	 * activity class, this named file is open to any component of the app that asks for it.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service and to the screen's playlist, redraws the indicator and
	 * stores the mode name under REPEAT_MODE, so getRepeatMode returns it on the next start.
	 * commit writes synchronously; a toast is shown only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String displayThis) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		updateRepeatButton(newRepeatMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		if (displayThis != null && displayThis.length() > 0) {
			showToast(displayThis);
		}
	}
	
	/**
	 * Switching to SHUFFLE shuffles the screen's playlist. The service's playlist is shuffled on
	 * its own only when hasSameItems reports a difference from the screen's, or there is no screen
	 * playlist. Switching back to SEQUENTIAL sets the mode without reordering anything here.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newPlaylistMode, String displayThis) {
		if (playlist != null) {
			playlist.shuffleMode = newPlaylistMode;
			if (newPlaylistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = newPlaylistMode;
			if (newPlaylistMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !audioPlaylist.hasSameItems(playlist) : true)) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleButton(newPlaylistMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newPlaylistMode.name());
				editor.commit();
			}
		}
		if (displayThis != null && displayThis.length() > 0) {
			showToast(displayThis);
		}
	}
	
	/**
	 * The stored name decides, with OFF when nothing is stored; valueOf throws on a name that is
	 * not a RepeatMode. The fallbacks after the null check run only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * The stored name decides, with SEQUENTIAL when nothing is stored; valueOf throws on a name
	 * that is not a ShuffleMode. The fallbacks after the null check run only when no preferences
	 * object is returned.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getAudioPreferences();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row as listIndex for refreshPlaylistView, together with the
	 * player state name and current index under playerState and currentTrack, in this activity's
	 * own preferences.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// NO_POSITION means no row is fully visible, e.g. an empty list or a row taller than the
			// screen; 0 is stored then.
			int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visiblePosition == RecyclerView.NO_POSITION) {
				visiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", visiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Share is pinned to the action bar when enabled, or removed otherwise. The refresh item is
	 * kept only when needRefreshAction is set, and a showRefreshItem call made before the menu
	 * existed is replayed here through startProgressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareInOptionsMenu) {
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
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.addCommonMenuItems(inflater, menu);
	}
	
	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens, so they
	 * follow changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				MenuItem subMenuItem = 
						submenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off 
						: R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				MenuItem subMenuItem;
				// ONE_TRACK and ALL_TRACKS have their own entries; OFF and any other mode check
				// repeat_mode_off.
				switch(getRepeatMode()) {
				case ONE_TRACK:
					subMenuItem = submenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					subMenuItem = submenu.findItem(R.id.repeat_mode_all);
					break;
				case OFF:
				default:
					subMenuItem= submenu.findItem(R.id.repeat_mode_off);
					break;
				}
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items marked handled return true at once. The shuffle items change the mode and still fall
	 * through to the superclass, and the repeat items do the same when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The share text prefers the service's now-playing text, followed by the source of a
		// remote current item. With no service track, the screen's current item is formatted by
		// getNowPlayingText; an empty result falls back to the formatter title for
		// currentTrackIndex. For example, text "Song" and a remote source s give
		// listening_to("Song") + " " + s.
		case R.id.share:
			String shareString = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				// The no_track placeholder is never shared as a title.
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					shareString = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUrl()) {
					if (shareString.length() > 0) {
						shareString += " ";
					}
					shareString += currentItem.source;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareString = getNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (shareString.length() == 0) {
				shareString = getString(R.string.listening_to, 
						NowPlayingFormatter.getTitle(this, currentTrackIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
			startActivity(shareIntent);
			
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Stores the list position, then expands the playlist again from the resource arrays and
		// logs the refresh.
		case R.id.refresh:
			{
				savePlaybackPosition();
				expandPlaylist();
				getEventKey();
				getString(R.string.Audio239887_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio239887");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), 
						null, 
						this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		if (handled) {
			return handled;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is known and holds the same playlist as this screen. Most control
	 * updates and all service broadcasts are gated on it, so a service playing another playlist
	 * leaves these controls idle.
	 */
	private boolean isCurrentPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Menu group ids name the action and item ids carry the row position, which
	 * onContextItemSelected reads back; group 6 opens track info, 1 to 3 set sounds and 4 shares.
	 * Nothing is added for an invalid position or a missing playlist.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);  	

				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				// The ringtone entry needs a device with a phone radio, as decided by isPhone.
				if (isPhone()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareInContextMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Remote files are downloaded to the audio cache (11 then plays it, 12 only
			// downloads), cancelled while queued or downloading (13) and deleted from it once
			// there (19).
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				// With no bound cache service, the state of CacheItem.empty() decides which
				// download entries appear.
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(audioItem.source) : CacheItem.empty();
				if (cacheItem.saved) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * The item id is the row position and the group id the action, as set by populateContextMenu.
	 * Item id -1 and unknown groups go to the superclass; every handled group returns true, even
	 * when its guards skipped the work.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
		case 6: // Get track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingTrackInfoItem = audioItem;
					// Dialog 3 is the progress dialog; preparing it in onPrepareDialog starts the
					// fetch for pendingTrackInfoItem.
					showDialog(3);
				}
			}
			break;
		case 1: // Set as ringtone
			// Without write-settings permission the user is first sent to the system settings
			// screen through requestWriteSettingsPermission; onActivityResult then resumes with
			// the pending type and position.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
		case 2: // Set as notification sound
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
		case 3: // Set as alarm sound
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
		case 4: // Share
			if (shareInContextMenu) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String shareString = getNowPlayingText(
								audioItem);
						if (shareString.length() == 0) {
							shareString = getString(R.string.listening_to, 
									NowPlayingFormatter.getTitle(this, currentTrackIndex));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
					} else {
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		// The bound cache service deletes directly when available; otherwise the service is
		// started with a DELETE intent carrying the source uri. Downloads below use the same two
		// routes.
		case 19: // delete cached file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteDownload(audioItem.source);
					} else {
						Intent i = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
						startService(i);
					}
				}
			}
			break;
		// For the row the service is playing from this playlist, the player seeks to 0 and the
		// cached progress is cleared; for other rows only the cached progress is reset, which
		// needs the cache service. Rows redraw only when one of these happened.
		case 18: // reset playback position to the beginning
			if (audioService != null && playlist != null) {
				boolean marked = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getSource(position), 0);
					}
					marked = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getSource(position), 0);
					marked = true;
				}
				if (marked) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 17: // stop
			// Acts only on the row the service is currently playing from this playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 16: // pause
			// Acts only on the row the service is currently playing from this playlist, and resets
			// the start position before pausing.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 15: // play
			playTrack(position);
			getEventKey();
			getString(R.string.Audio239887_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio239887");
			break;
		case 14: // play now
			playTrack(position);
			getEventKey();
			getString(R.string.Audio239887_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio239887");
			break;
		case 13: // cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.source);
				}
			}
			break;
		case 12: // download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.source);
					} else {
						Intent i = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
						i.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
						startService(i);
					}
				}
			}
			break;				
		// Builds a PendingIntent that plays this track by index in AudioService. It carries the
		// playlist id, the manager action prefix, the expected title when there is one, and a
		// second PendingIntent that starts a load of Audio239887_playlist.json. It is handed to
		// the cache service with the download request, with autoplay set.
		case 11: // play when available
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Both PendingIntents are immutable, as Android 12 and later require a
					// mutability flag.
					int operation = RequestCodes.next();
					int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
					Playlist playlistCopy = playlist;
					String expectedTitle = audioItem.title;
					Intent audioIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
							null, this, AudioService.class);
					audioIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
					audioIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
					if (playlistCopy != null) {
						audioIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID",
								playlistCopy.id);
					}
					audioIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
							Audio239887_PlaylistManager.getActionPrefix());
					if (expectedTitle != null && !expectedTitle.isEmpty()) {
						audioIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", expectedTitle);
					}
					// The load intent is wrapped in its own PendingIntent and passed inside the
					// play intent as an extra.
					Intent loadIntent = Audio239887_PlaylistManager.createLoadIntent(this, "Audio239887_playlist.json");
					audioIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(),
									loadIntent, flags));
					PendingIntent service = PendingIntent.getService(this, operation,
							audioIntent, flags);

					// A null PendingIntent is reported with a toast instead of starting the
					// download.
					if (service != null) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.source, 
									false, true, service);
						} else {
							Intent i = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
							i.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
							i.putExtra(
									"com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
									service);
							startService(i);
						}
						getEventKey();
						getString(R.string.Audio239887_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio239887");
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}
	
	/**
	 * Stores the request, then needs WRITE_EXTERNAL_STORAGE. If it is granted the sound is set now
	 * and the pending pair cleared; otherwise permission is requested with the request code as its
	 * code, after a rationale dialog when the system advises one, and onRequestPermissionsResult
	 * finishes the job.
	 */
	private void setAsSoundWithPermission(int soundTypeRequest, int position) {
		// Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types
		pendingSoundType = soundTypeRequest;
		pendingSoundIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// pendingSoundType is read only when OK is pressed; it still
									// holds the request code stored above, as only dismissing the
									// dialog clears it.
									ActivityCompat.requestPermissions(
											Audio239887.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingSoundType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingSoundType = -1;
									pendingSoundIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel (DialogInterface dialog) {
								pendingSoundType = -1;
								pendingSoundIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundTypeRequest);
			}
		} else {
			switch (soundTypeRequest) {
			case 1: // ringtone
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2: // notification
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3: // alarm
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingSoundType = -1;
			pendingSoundIndex = -1;
		}
	}
	  
	/**
	 * OK and Cancel share one click listener, which tells them apart by its which argument;
	 * dismissing with back goes to the cancel listener.
	 */
	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * The request code names the sound type. The sound is set only when the first result is a
	 * grant, and the pending pair is cleared in every case, including codes passed on to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// ringtone
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingSoundIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			// notification sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingSoundIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// alarm sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingSoundIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingSoundType = -1;
		pendingSoundIndex = -1;
	}
	  
	/**
	 * Explains the need first; OK opens the system page for this package's write-settings
	 * permission with request code 50, while Cancel or dismissal clears the pending pair.
	 * onActivityResult reads the permission again instead of using the result code.
	 */
	private void requestWriteSettingsPermission(int soundTypeRequest, int position) {
		pendingSoundType = soundTypeRequest;
		pendingSoundIndex = position;
		    
		showPermissionRationale(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingSoundType = -1;
							pendingSoundIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel (DialogInterface dialog) {
						pendingSoundType = -1;
						pendingSoundIndex = -1;
					}
				}
		);
	}
	  
	/**
	 * Settings.System.canWrite exists only from API 23 (M); earlier versions return true without a
	 * check.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	  
	/**
	 * Clears the fetch state at once, then posts the dialog work to handler, so it runs on the
	 * thread that created this activity. It closes progress dialog 3, fills the info fields and
	 * shows dialog 2; for example, title "Radio" with song "Hit" gives "Radio", two line
	 * separators, then "Hit". Artist, album and year are blanked here.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String lineSeparator = System.getProperty("line.separator");
					// StreamMetadata.empty() is compared by identity, so only that exact instance
					// counts as empty metadata.
					if (metadata == null 
							|| metadata == StreamMetadata.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title 
									+ lineSeparator
									+ lineSeparator
									+ metadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// streamStatus 0 shows as offline and any other value as online, followed
						// by current and unique listeners, peak, maximum and bitrate, one per
						// line.
						trackInfoShoutcast = 
								getString(metadata.streamStatus == 0 ?
										R.string.metadata_status_offline :
										R.string.metadata_status_online)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners, 
										metadata.currentListeners, metadata.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, 
										metadata.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, 
										metadata.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, 
										metadata.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The analytics label depends on whether the source differs from
					// lastInvalidInfoUrl.
					if (isTrackInfoChanged(audioItem.source)) {
						Analytics.logEvent("Audio",
								"Show Track Info",
								"Valid 7.html");
					} else {
						Analytics.logEvent("Audio",
								"Show Track Info",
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
		if (pendingTrackInfoItem != null) {
			pendingTrackInfoItem.artist = trackInfoArtist;
			pendingTrackInfoItem.album = trackInfoAlbum;
			pendingTrackInfoItem.year = trackInfoYear;
		}
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
	 * is refreshed this way each time it is prepared.
	 */
	void refreshTrackInfoViews() {
		if (showingTrackInfo && trackInfoView != null) {
			TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleTextView.setText(trackInfoTitle);
				} else {
					titleTextView.setText(getString(R.string.track_has_no_title));
				}
			}
            	 
			// Artist, album, year, stream status and description each show their heading, divider
			// and text only when their field is non-empty, and hide all three otherwise; a missing
			// title shows track_has_no_title.
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after layout, when the restored
						// trackInfoScrollY can be reached in the scroll view.
						scrollView.post(new Runnable() { 
							@Override
							public void run() { 
								scrollView.scrollTo(0, trackInfoScrollY);
							} 
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * True for any non-null uri other than lastInvalidInfoUrl; a null uri gives false.
	 */
	private boolean isTrackInfoChanged(String uri) {
		return uri != null &&
				(!uri.equals(lastInvalidInfoUrl));
	}
	
	/**
	 * Dialog 2 keeps its inflated view in trackInfoView for refreshTrackInfoViews and
	 * onSaveInstanceState, and closing it in any way clears showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the fetch and removes it, so the next
	 * showDialog(3) creates and prepares a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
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
		case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling does nothing more when no fetch is running.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);             
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}               
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
         
		switch (id) {
		case 2:
			refreshTrackInfoViews();
			break;
		// Preparing the progress dialog (id 3) is what starts the info fetch. Managed dialogs are
		// shown again after recreation, so a pendingTrackInfoItem restored in onCreate restarts
		// the fetch here. Live streams fetch stream metadata, assets read through a file
		// descriptor, and other items read the file at their uri. Every path ends in showing track
		// info or in removing dialog 3, so the progress dialog never stays up.
		case 3:
			AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				// A live stream whose uri equals lastInvalidInfoUrl skips the fetch and shows only
				// the item's own data.
				if (audioItem.type.isLiveStream()) {
					boolean isNew7Html = isTrackInfoChanged(audioItem.source);
					if (isNew7Html) {
						pendingTrackInfoItem = audioItem;
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(
								new Audio239887_TrackInfoResultListener(this, audioItem));
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(audioItem.source);
					} else {
						showTrackInfo(audioItem, StreamMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = audioItem;
					MetadataCallback infoProcess = new Audio239887_TrackInfoMetadataCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(infoProcess);
						trackInfoTask = assetInfoTask;
						try {
							String uri = audioItem.source;
							String path = playlist != null ? playlist.folder : null;
							// Assets sit under the playlist folder when one is set; for example,
							// folder "audio" and source "a.mp3" open "audio/a.mp3".
							if (path != null && !"".equals(path)) {
								uri = path + "/" + audioItem.source;
							}
							assetInfoTask.execute(
									getAssets().openFd(uri));
						} catch (IOException e) {
							// The info dialog then shows what the item itself says.
							e.printStackTrace();
							if (handler != null) {
								handler.post(new Audio239887_TrackInfoFallbackRunnable(this, audioItem));
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(infoProcess);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(audioItem.source);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio239887_UnableToGetTrackInfoRunnable(this));
				}
				Analytics.logEvent("Audio",
						"Show Track Info",
						"Error (AudioItem null)");
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Request 50 returns from the write-settings screen. The permission is read again, and on
	 * success the stored request resumes through setAsSoundWithPermission, which may still ask for
	 * storage permission; otherwise the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingSoundIndex != -1) {
					setAsSoundWithPermission(pendingSoundType, pendingSoundIndex);
				}
			} else {
				pendingSoundType = -1;
				pendingSoundIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean isPhone() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Needs mounted external storage, a playlist and a valid row. Live streams are refused, and
	 * ringtones are refused on devices without a phone radio, each with a toast. The work itself
	 * goes to SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int position, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
						
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					} else {
						if (!isPhone()
								&& soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Sound types are TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value throws,
	 * including request code 3 if passed unmapped.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName;
		switch(soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException(
					"Invalid type: " + soundType);
		}
		return soundTypeName;
	}
	
	/**
	 * Builds "title (artist, album, year)" from the parts that are present. For example, title
	 * "Track", artist "A" and year "Y" give "Track (A, Y)", and album alone gives "Track (B)".
	 * Remote items append their uri after a space. Without a title only the uri is used, and a
	 * non-empty result is wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist
						|| hasAlbum
						|| hasYear) {
					trackTitle = trackTitle + " (";
					if (hasArtist) {
						trackTitle = trackTitle + artist;
						if (hasAlbum) {
							trackTitle = trackTitle + ", " + album;
						}
						if (hasYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (hasAlbum) {
						trackTitle = trackTitle + album;
						if (hasYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (hasYear) {
						trackTitle = trackTitle + year;
					}
					trackTitle = trackTitle + ")";
				}
				nowPlayingText = trackTitle;
				if (audioItem.isUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.source;
				}
			} else {
				String trackFile = audioItem.source;
				if (trackFile != null && trackFile.length() > 0) {
					nowPlayingText += audioItem.source;
				}
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}
	
	/**
	 * Play hands the playlist to the service and sends its play action for the current index, or 0
	 * without a playlist. Prev and next go to the service only while it holds this playlist;
	 * otherwise they move the screen's own current index and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(
						audioService.getPlayAction(), 
						null, 
						this,
						audioService.getClass());
				intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(
						"com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE",
						0);
				startService(intent);
				getEventKey();
				getString(R.string.Audio239887_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239887");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent =
						new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), 
						null, 
						this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistActive()) {
				Intent intent = new Intent(
						audioService.getPreviousAction(), 
						null, 
						this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistActive()) {
				Intent intent = new Intent(
						audioService.getNextAction(), 
						null, 
						this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes, starting from the stored mode, with a toast
			// for the new state.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Expanding the refresh action view shows progress. Without a menu item yet, the request is
	 * remembered in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Collapses the refresh action view and drops any remembered request to show it.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Reads the state from the service. With no service or another playlist active, the seek bar
	 * is disabled and reset, play shows, both times read 0:00 and the title is no_track. Otherwise
	 * the seek bar spans getDuration, a position of -1 shows 0:00, and while playing
	 * progressRunnable is posted one second later. The title is replaced only when no title view
	 * is cached or the status is unset or no_track.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistActive()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A drag by the user seeks only while the service plays this playlist, but the
				// time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Asks the manager to load Audio239887_playlist.json no older than maxAgeMillis. The reply
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239887.PlaylistManager.action.LOAD",
				null, this, Audio239887_PlaylistManager.class);
		serviceIntent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", 
				"Audio239887_playlist.json");
		serviceIntent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * The playlist is placed with the manager's setter before the SAVE intent is sent with the
	 * file name.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239887.PlaylistManager.action.SAVE",
				null, this, Audio239887_PlaylistManager.class);
		serviceIntent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", 
				"Audio239887_playlist.json");
		Audio239887_PlaylistManager.setPlaylist(playlist);
		startService(serviceIntent);
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and this playlist
	 * is active in the service.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean currentPlaylistPlaying = false;
		if (playing) {
			currentPlaylistPlaying = isCurrentPlaylistActive();
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (currentPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (currentPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * SEQUENTIAL, and any other mode, resets the icon and tints it with the inactive color;
	 * SHUFFLE only tints it with the accent.
	 */
	private void updateShuffleButton(Playlist.ShuffleMode playlistMode) {
		ImageButton button;
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (playlistMode) {
			default:
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * ONE_TRACK shows the repeat-one icon in the accent; ALL_TRACKS shows the plain icon in the
	 * accent, so it differs from OFF only by color.
	 */
	private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
		ImageView image;
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (repeatMode) {
			default:
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * While the service plays, updates the seek bar and time label once a second and posts itself
	 * again on the seek bar. Once isPlaying turns false the loop ends until updatePlaybackUi posts
	 * it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}};
		
	/**
	 * Reuses a single Toast, changing its text for each non-empty message.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
		
	/**
	 * On connect the controls are refreshed and the pause blink restarted. A service with no
	 * playlist, or an empty one, gets this screen's playlist, while a service holding the same
	 * playlist lends its object to the screen and adapter. A pending auto-play then runs as in
	 * refreshPlaylistView, while a pending start plays track 0 without the stopped or paused
	 * check.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null
					&& isCurrentPlaylistActive()
					&& audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
        
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else if (playlist.isSamePlaylist(audioPlaylist)) {
					// From here the screen and the service share one Playlist object, so index
					// changes made by either are seen by both.
					playlist = audioPlaylist;
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else {
					if (startPlaybackPending) {
						playTrack(0);
						startPlaybackPending = false;
					}
				}
			}
			// The indicators are redrawn from the stored modes once the connection is up.
			updateShuffleButton(getPlaylistMode());
			updateRepeatButton(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference, which playTrack uses to
			// bind again.
			serviceBound = false;
		}
	};
	  
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Sets audio_cache.dat as the cache file, then passes Audio239887_cache.dat to
			// mergeAndDeleteCache.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio239887_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheServiceHandle = null;
		}
	};

	// Carries the service's current track over to a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.validate();
				// When the service's playlist differs from the screen's old one but matches the
				// new one, the service's current index is kept only if it still names the
				// service's current item. Otherwise that item is looked up in the new playlist,
				// first by the item and then by source; for example, when it is found at 5, index
				// 5 becomes current. setCurrentIndex is skipped unless isValidIndex accepts the
				// result.
				if (!audioPlaylist.isIdenticalTo(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = audioPlaylist.getCurrentIndex();
					if (currentIndex == -1 
							|| !AudioItem.areSame(
									audioPlaylist.getItem(currentIndex), 
									audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							currentIndex = newPlaylist.indexOf(currentAudioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfSource(currentAudioItem.source);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Past the early return, the player state is copied and the new playlist goes to
				// the service; a service with no playlist gets the new one directly.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the path
	 * the service gives for it exists.
	 */
	private boolean cachedFileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getPath(filename)).exists();
	}

	/**
	 * Ignores every service broadcast while the service is not playing this screen's playlist, so
	 * another playlist's progress never reaches these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistActive()) {
				return;
			}

			if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateString = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
				intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				// STATE must hold a PlaybackState name; valueOf throws on a missing or unknown
				// one.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
				// Preparing shows the title and the pause button with 0:00; Playing refreshes the
				// whole control set; Paused shows play and starts the blink.
				switch (playbackState) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					startTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					startTimeBlink();
					// Stopped clears a real title but leaves no_track in place.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					startTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// The rows are redrawn after every state change, so the adapter reads the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentTime = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentTime);
					setCurrentTimeText(TimeFormatter.format(currentTime));
				}
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String onAirText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; non-empty text is blanked while the service is
				// stopped and a real title is showing.
				if (onAirText == null || onAirText.length() == 0) {
					onAirText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlayerState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					onAirText = "";
				}
				setTrackTitle(onAirText);
			} else if (!"com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)
					&& "com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, sync it into
	 * the service, redraw and refresh the indicators. LOADED also saves the adopted playlist,
	 * refreshes the controls and restarts the pause blink; EXPANDED ends the refresh progress.
	 * NOT_LOADED falls back to expanding from the resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev18.hebrewaudiobible.Audio239887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service has no playlist or
				// holds the screen's old one, in which case the service is moved to the new one
				// below.
				boolean currentAudioServiceSet = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist newPlaylist = Audio239887_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
      		
					refreshPlaylistView();
					updateShuffleButton(getPlaylistMode());
					updateRepeatButton(getRepeatMode());
       		
					// Saves the adopted playlist with the stored modes applied.
					savePlaylist();
      		
					if (currentAudioServiceSet) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
        	
					updatePlaybackUi();

					if (audioService != null
							&& isCurrentPlaylistActive()
							&& audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean currentAudioServiceSet = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist newPlaylist = Audio239887_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
      		
					refreshPlaylistView();
					updateShuffleButton(getPlaylistMode());
					updateRepeatButton(getRepeatMode());
       		
					if (currentAudioServiceSet) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Progress is hidden even when the manager returned no playlist.
				hideRefreshItem();
			} else if (!"com.dalvitix.dev18.hebrewaudiobible.Audio239887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalvitix.dev18.hebrewaudiobible.Audio239887.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches here; ERROR_EXPANDING stops the refresh progress, while the
				// other statuses change nothing on screen. valueOf throws on a status name that is
				// not a PlaylistStatus.
				String err = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
				if (err != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(err);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}
  
	/**
	 * Stops the blinker and leaves the current time visible, but only once the time view has been
	 * looked up.
	 */
	private void startTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Redraws all rows for every cache broadcast, without reading its extras.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible. The blink is started
	 * when playback pauses and stopped by startTimeBlink and onDestroy.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}});

	/**
	 * The view is looked up once and cached; onStop does not clear this one.
	 */
	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}
	
	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Always records the text in statusText, even when no title view exists yet, so it is saved
	 * across recreation and compared by later updates.
	 */
	private void setTrackTitle(String onAirText) {
		statusText = onAirText;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(onAirText);
		}
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Runs the checks below off the main thread and redraws the rows afterwards when anything
	 * changed. A saved entry whose file is gone, or with caching off, loses its saved mark. A
	 * DOWNLOADED entry becomes saved when its file exists and caching is on, and READY otherwise.
	 */
	final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Activity whose playlist and services the background loop reads.
		 */
		private Audio239887 owner;
    
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean arePodcastsEnabled = CacheSettings.isEnabled();
				boolean isAutoDownloadWifiEnabled = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean playlistActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentAudioItem = playlistActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int size = owner.playlist.size();
					for (int i = 0; i < size; i++) {
						// Cancellation is checked once per row, so cancel(true) from onStop ends
						// the loop at the next item.
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String itemObjectName = audioItem.source;
							boolean isCurrentAudioItem = audioItem.isSameItem(currentAudioItem);
							if (owner.audioCacheService.isLoaded(itemObjectName)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(itemObjectName);
								if (cacheItem.saved) {
									if (!(arePodcastsEnabled && owner.cachedFileExists(itemObjectName))) {
										owner.audioCacheService.setSaved(itemObjectName, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (arePodcastsEnabled && owner.cachedFileExists(itemObjectName)) {
										owner.audioCacheService.setSaved(itemObjectName, true);
									} else {
										owner.audioCacheService.setStatus(
												itemObjectName, CacheItem.CacheState.READY);
									}
									result = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, QUEUED rows that are downloadable
								// non-live files are downloaded. PLAYING or STREAMING marks left
								// on anything but the current item of the active playlist become
								// STOPPED.
								if (isAutoDownloadWifiEnabled 
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										owner.audioCacheService.download(audioItem.source);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									if (!playlistActive
											|| !isCurrentAudioItem) {
										owner.audioCacheService.setStatus(
												itemObjectName, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current item then gets PLAYING, STREAMING or PAUSED from the
							// live player, whether or not its cache entry was loaded.
							if (playlistActive
									&& isCurrentAudioItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(
												itemObjectName, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setStatus(
												itemObjectName, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(
											itemObjectName, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the saved and downloaded marks are
					// reconciled.
					int size = owner.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String itemObjectName = audioItem.source;
							if (owner.audioCacheService.isLoaded(itemObjectName)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(itemObjectName);
								if (cacheItem.saved) {
									if (!(arePodcastsEnabled && owner.cachedFileExists(itemObjectName))) {
										owner.audioCacheService.setSaved(itemObjectName, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (arePodcastsEnabled && owner.cachedFileExists(itemObjectName)) {
										owner.audioCacheService.setSaved(itemObjectName, true);
									} else {
										owner.audioCacheService.setStatus(
												itemObjectName, CacheItem.CacheState.READY);
									}
									result = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			return Boolean.valueOf(result);
		}


		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task leaves the rows alone.
			if (isCancelled()) {
				return;
			}
			if (changed 
					&& owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
    
		@Override
		protected void onCancelled() {
		}
    
	}
}
