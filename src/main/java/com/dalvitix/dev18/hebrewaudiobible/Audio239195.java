/*
 * Shows one audio playlist as a list with player controls, sending playback to AudioService and
 * downloads to AudioCacheService; onStart binds both and onStop unbinds them. The playlist is
 * either built in onCreate from the track resource arrays or, when Playlist.isExpandable says so,
 * obtained from Audio239195_PlaylistManager through LOAD, EXPAND and SAVE service intents, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. Service state reaches the
 * controls through AudioServiceReceiver and the serviceConnection callback. That callback and
 * bindPlaylistAdapter run the same auto-play check, so whichever of service connection and
 * playlist arrival comes last starts a requested track. Row context menus start downloads and
 * track-info dialogs, and they run the write-settings then storage-permission chain that ends in
 * SetRingtoneService. Shuffle and repeat modes are kept in a named preferences file, and the list
 * scroll position in the activity's own preferences.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * bindPlaylistAdapter passes this activity as the first three PlaylistAdapter constructor
 * arguments, and the same instance also handles every control button through onClick.
 */
@SuppressWarnings("deprecation")
public class Audio239195 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Managed-dialog id for the finished track-info dialog. showTrackInfo shows it after removing
	 * the loading dialog, and onPrepareDialog fills its views through refreshTrackInfoViews on
	 * every show.
	 */
	private static final int DLG_TRACK_INFO = 2;
	/**
	 * Managed-dialog id for the indeterminate progress dialog opened from context-menu group 6.
	 * Preparing it starts the metadata fetch for pendingItem, and cancelling it cancels
	 * metadataTask.
	 */
	private static final int DLG_LOADING_TRACK_INFO = 3;

	private static boolean firstRun = true;
	/**
	 * Static, so one ActivityState is shared by every instance of this activity in the process and
	 * survives recreation. checkActivityState consults it with "none".
	 */
	private static ActivityState activityState = new ActivityState();

	int selectedTrack = -1;

	// Ringtone type and track position of a pending permission request
	private int pendingPermissionType = -1;
	/**
	 * -1 in either field means no request is pending. Both are saved in onSaveInstanceState and
	 * restored in onCreate, so a request survives recreation while the settings screen or the
	 * permission prompt is in front. Every way the chain ends resets them to -1.
	 */
	private int pendingTrackIndex = -1;

	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * All four receivers are registered and unregistered through this local manager, so they only
	 * see broadcasts sent through LocalBroadcastManager inside this process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * showToast creates it on first use and then reuses it, so a new message replaces the text of
	 * the same toast instead of queueing another one.
	 */
	private Toast toast = null;

	/**
	 * Tint for the play, pause, previous and next buttons, the title, both time texts and any
	 * shuffle or repeat indicator in an active mode. applyThemeColors replaces the initial value
	 * when a toolbar theme is set or a color is passed.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for inactive shuffle and repeat indicators. applyThemeColors derives it from the
	 * toolbar colors and primaryColor, and leaves it equal to primaryColor when no toolbar theme
	 * is set.
	 */
	private int secondaryColor = -536870913;
	private int backgroundColor;

	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop. playTrack
	 * binds again when it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before bindService so that onStart does not issue a second bind while the first
	 * connection is still pending. onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBindRequested = false;

	// Binder for AudioService
	private AudioService audioService;
	/**
	 * Runs each time a bind completes. It takes the service instance, refreshes the controls,
	 * starts the paused blink, reconciles the two playlists, performs any pending auto-play and
	 * finally redraws the mode indicators.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder. Its reference may yield null, which is why the
			// steps below test audioService before using it.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			// Runs before the playlist reconciliation, so the seek bar and title already show
			// whatever the service is playing.
			updateControls();

			// If audio is paused, start blink
			if ((null != audioService) && isPlayingThisPlaylist() && (AudioService.PlaybackState.Paused == audioService.getPlayerState())) {
				if (null != blinkHelper)
					blinkHelper.start();
			}

			// Three cases. The service holds the same non-empty playlist, or it holds none or an
			// empty one, or it holds a different one; only the last case leaves both lists
			// untouched.
			if ((null != playlist) && (null != audioService)) {
				Playlist serviceList = audioService.getPlaylist();

				if ((null != serviceList) && (0 != serviceList.size())) {
					// The activity adopts the service's own instance, so later index and shuffle
					// changes to playlist are made on the object the service plays from.
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (null != adapter)
							adapter.setPlaylist(serviceList);
					}
				} else {
					// With nothing to play, the service receives the local playlist and starts
					// from position 0 without resuming a stored position.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}

				// The track is started only if the service is stopped, or is paused on another
				// playlist. For example, index 3 with the service paused on this same list leaves
				// playback alone. The index is cleared in every case, so a later reconnect cannot
				// replay it.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingPlaylistLoad = false;
				} else if (pendingPlaylistLoad) {
					playTrack(0);
					pendingPlaylistLoad = false;
				}
			}
			// The indicators are drawn from the saved preferences, not from the service's
			// playlist.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; audioService is set to null in onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Holds the result of bindService from onStart and is set again when the connection arrives.
	 * onStop unbinds only while it is true, and the next onStart binds again once it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Unlike the audio connection, no controls are refreshed here; the rows learn cache
			// state from the broadcasts handled by AudioCacheServiceReceiver.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			// Point the cache service at its data files
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio239195_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the flag lets the next onStart bind again.
			cacheBound = false;
			metadataRequest = null;
		}
	};

	/**
	 * onStart creates and registers each receiver only while its field is null, and onStop
	 * unregisters and nulls it, so a receiver is never registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * While these are false, populateContextMenu adds no ringtone, notification or alarm entries,
	 * and onContextItemSelected ignores groups 1 to 3.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	/**
	 * Controls the share entry in row context menus (group 4). shareEnabled below controls the
	 * toolbar share action, which onCreateOptionsMenu removes when the flag is false.
	 */
	private boolean shareContextEnabled = true;

	private boolean shareEnabled = true;

	// Blink activityState for the current time text
	private boolean blinkVisible = false;
	/**
	 * BlinkTimer runs this runnable on each tick. Each run applies the current blinkVisible and
	 * then flips it, so the current-time text alternates between visible and invisible until
	 * stopBlink forces it visible.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (null != currentTimeText) {
				if (blinkVisible)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	// Helper for user interface updates
	private final Handler handler = new Handler();

	// Playlist variables
	private Playlist playlist;
	/**
	 * True when the track arrays need the playlist manager. The list then arrives asynchronously,
	 * the refresh action is offered and onStop saves the playlist. The flag is saved across
	 * recreation so it is kept while the manager is busy.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no auto-play index is set, the next auto-play check may start track 0.
	 * onCreate sets it false, and both checks clear it after use.
	 */
	private boolean pendingPlaylistLoad;
	/**
	 * Track position from the launching intent, to be started once both the playlist and the
	 * service exist; -1 means none.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean configChanging;
	private int rotation = -1;

	/**
	 * Must exist in R.layout.audio_main, because onCreate and playTrack dereference it without a
	 * null check.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null when needRefreshAction led
	 * to its removal. startRefreshAnimation then records the request in progressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;

	// Progress dialog variables
	private boolean progressWhenReady;
	/**
	 * progressWhenReady records a refresh animation asked for before the menu existed;
	 * onCreateOptionsMenu starts it. needRefreshAction decides whether the refresh item stays in
	 * the menu. Both are saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Play and pause are kept in fields because setPlayPauseVisible toggles them on every state
	 * change; exactly one of them is visible at a time.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Status variables
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView titleText;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string to decide when the title may be
	 * overwritten.
	 */
	private String statusText;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Refreshes the seek bar and current time once, then reposts itself after 1000 ms only while
	 * the service reports playing. The loop therefore ends by itself on pause or stop, and
	 * updateControls starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (null != audioService) {
				if (null != seekBar) {
					int currentTime = audioService.getCurrentPosition();

					// The service reports -1 when it has no position; the time text then shows
					// 0:00.
					if (-1 != currentTime) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Track Info variables
	boolean showingTrackInfo;
	/**
	 * View of the most recently created track-info dialog. refreshTrackInfoViews fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The dialog texts. They are saved in onSaveInstanceState and restored in onCreate, so a
	 * track-info dialog restored after recreation shows the same content without a new fetch.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the description, reapplied after layout by refreshTrackInfoViews; 0 opens
	 * the description at its top.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; non-null means the loading dialog is in progress. It is
	 * saved as a parcelable so a recreated activity can fetch again, and applyTrackInfo writes the
	 * tags it finds into it.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch, kept so that cancelling the loading dialog or destroying the activity can
	 * cancel it. showTrackInfo and applyTrackInfo clear it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * A live-stream source equal to this value is not fetched: isNewHtml returns false for it, so
	 * onPrepareDialog shows empty metadata instead. It is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private TrackInfoLoader metadataRequest;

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
		return getString(R.string.Audio239195_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained here, before onStart registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio239195_activity_title);

		// Inflate the music controls into the stub
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is inflated before any control is looked up below. If inflation yields no view,
		// the stub is hidden, every lookup returns null and the null checks below skip that
		// control.
		if (null != stub) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps the id of its own root instead of taking
			// the stub's id.
			stub.setInflatedId(View.NO_ID);
			if (null == stub.inflate())
				stub.setVisibility(View.GONE);
		}

		// Only play and pause are kept in fields; the other buttons need nothing beyond their
		// click listener.
		if (null == playButton)
			playButton = (ImageButton)findViewById(R.id.play);

		if (null != playButton)
			playButton.setOnClickListener(this);

		if (null == pauseButton)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (null != pauseButton)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (null != prevButton)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (null != nextButton)
			nextButton.setOnClickListener(this);

		ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
		if (null != stopButton)
			stopButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != shuffleButton)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (null != repeatButton)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Declares that adapter changes never alter the RecyclerView's own size, so the frequent
		// notifyDataSetChanged calls need not re-measure it.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when track info is shown or still being fetched
		boolean restoringTrackInfo;
		// Every key read here is written by onSaveInstanceState. Missing int keys fall back to the
		// defaults given: 0 for scroll and -1 for the pending permission.
		if (null != savedInstanceState) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pendingItem means a fetch was running, and it counts as restoring track info
			// even when the dialog itself was not yet showing.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != pendingItem)
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved status back into the title view, which exists once the stub has been
			// inflated.
			if (null != statusText)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
		} else {
			restoringTrackInfo = false;
		}

		// Retrieve the auto-play track index if provided
		Intent intent = getIntent();
		if (null != intent) {
			// -1 when the extra is absent, which means no auto-play.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingPlaylistLoad = false;
		// While the manager is already loading or expanding, no new request is sent, and
		// PlaylistManagerReceiver takes the list from that operation's broadcast.
		if (!Audio239195_PlaylistManager.isLoadingOrExpanding(this)) {
			// Determine if this playlist is auto-expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio239195_track_types, R.array.Audio239195_track_files);
			// Expandable lists are loaded from the saved file. The age limit is 86,400,000 ms
			// normally and 0 while track info is being restored. A PLAYLIST_NOT_LOADED reply makes
			// the receiver call expandPlaylist.
			if (playlistExpandable) {
				needRefreshAction = true;

				// Accept a playlist up to one day old unless track info is being restored
				long maxLoadAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;

				// Load the current playlist information
				loadPlaylist(maxLoadAge);
			} else {
				// Initialize a new playlist object
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// expandPlaylist sets the same id, so both ways of building this list carry it.
				expander.id = "Audio239195/playlist_351664_214224_239195";
				Playlist.PlaylistExpander builder = expander
					.addTracks(this, R.array.Audio239195_track_files, R.array.Audio239195_track_titles, R.array.Audio239195_track_descriptions, R.array.Audio239195_track_types);
				// Shuffle and repeat come from the saved preferences, and ownerClass records this
				// activity's class name.
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();
				playlist = builder.build();
				// The adapter is bound at once. No service is connected yet at this point, so
				// auto-play waits for onServiceConnected.
				bindPlaylistAdapter();
			}
		} else {
			// On a fresh start the expandable flag is computed again; after recreation the saved
			// flags are kept.
			if (null == savedInstanceState)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio239195_track_types, R.array.Audio239195_track_files);

			// Only an expansion shows the refresh animation; a load in progress does not.
			if (Audio239195_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad into the content ad layout
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display)
			rotation = display.getRotation();

		// -1 selects the toolbar theme's active color.
		applyThemeColors(-1);
	}

	/**
	 * Sets primaryColor and secondaryColor and tints the music controls. Each view is looked up
	 * again, so the method does not depend on the cached fields.
	 */
	private void applyThemeColors(int color) {
		// -1 asks for the theme color. As an ARGB int, -1 is also opaque white, so a white
		// foreground passed through applyColors is read as "use the theme".
		if (-1 == color) {
			int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			// A theme attribute of 0 means none is set, and primaryColor then keeps its previous
			// value.
			if (0 != toolbarTheme)
				primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme));
		} else {
			primaryColor = color;
		}

		// Starts equal to primaryColor and is replaced by the theme's inactive color when a
		// toolbar theme exists.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (0 != toolbarTheme)
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme), primaryColor);

		ImageView playButtonImage = (ImageView)findViewById(R.id.play);
		if (null != playButtonImage)
			playButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButtonImage = (ImageView)findViewById(R.id.pause);
		if (null != pauseButtonImage)
			pauseButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (null != trackTitle)
			trackTitle.setTextColor(primaryColor);
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (null != timeCurrent)
			timeCurrent.setTextColor(primaryColor);
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (null != prevButton)
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (null != nextButton)
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (null != shuffleIcon)
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != repeatIcon)
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (null != timeTotal)
			timeTotal.setTextColor(primaryColor);
	}

	@Override
	protected final void applyColors(int background, int foreground) {
		// A background of -1 leaves the background untouched; the foreground is applied in every
		// case.
		if (-1 != background) {
			backgroundColor = background;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (null != musicControls)
				musicControls.setBackgroundColor(backgroundColor);
		}
		applyThemeColors(foreground);
	}

	private static String getEventTag() {
		return ("Audio".toLowerCase() + "_event");
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// The bind carries the START action and player type 0. BIND_AUTO_CREATE creates the
		// service if needed, and the result arrives in serviceConnection.
		if ((!serviceBound) && (!serviceBindRequested)) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, Audio239195.this, AudioService.class);
			intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Playback broadcasts: state change, now-playing text, position, track change and error.
		if (null == audioServiceReceiver) {
			IntentFilter serviceFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver)
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
		}

		if (null == setRingtoneReceiver) {
			IntentFilter ringtoneFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver)
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}

		// Playlist manager replies: loaded, not loaded, saved, expanded and error.
		if (null == playlistManagerReceiver) {
			IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239195.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239195.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239195.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver)
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}

		// The cache service is started so that downloads outlive this screen, and bound to take its
		// requests; its broadcasts refresh the rows, which show each track's cache state.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			// bindService returns false when the service cannot be bound. cacheBound then stays
			// false, and onStop skips unbinding.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (null == audioCacheServiceReceiver) {
			IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}

		// When no service has connected yet, this shows the idle state: a disabled seek bar, zero
		// times and the no_track title.
		updateControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			// Check the expansion or loading status of the playlist manager
			PlaylistStatus status = Audio239195_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// 1 day old time in milliseconds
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

	@Override
	protected void onPause() {
		super.onPause();

		saveListState();
		configChanging = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		// Reload the ad into the content ad layout
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saving the playlist if needed
		if (playlistExpandable && !Audio239195_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancel any sync tasks
		if (null != cacheSyncTask) {
			// cancel(true) may interrupt the background pass. CacheSyncTask also checks
			// isCancelled between items and skips its row refresh once cancelled.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also when only a request was made releases a bind whose connection has not
		// arrived yet.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (null != audioServiceReceiver) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != setRingtoneReceiver) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (null != playlistManagerReceiver) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (null != audioCacheServiceReceiver) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// The blink restarts from onServiceConnected after the next bind
		stopBlink();

		// Release our references
		titleText = null;
		// Nulling these makes updateControls and setTrackTitle look the views up again after a
		// restart.
		seekBar = null;

		// Also resets progressWhenReady, so a later menu creation does not start the animation
		// again.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancel any metadata tasks
		if (null != metadataTask) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;

		// Call the superclass
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;

		Object data = super.onRetainCustomNonConfigurationInstance();

		return (data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved only while a fetch is in progress; onCreate treats its
		// presence as a track-info restore.
		if (null != pendingItem)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		// Save the last HTML that was checked
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the dialog only while it is showing. Otherwise no key
		// is written, and onCreate restores 0.
		if (showingTrackInfo) {
			if (null != trackInfoView) {
				View scrollV = trackInfoView.findViewById(R.id.scrollview);
				if (null != scrollV) {
					trackInfoScrollY = scrollV.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
		outState.putInt("PendingPermissionType", pendingPermissionType);
		outState.putInt("PendingPermissionTrack", pendingTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Starts the manager's EXPAND action on the track resource arrays and shows the refresh
	 * animation. PlaylistManagerReceiver takes the result from PLAYLIST_EXPANDED, or stops the
	 * animation on an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {

		// Build an expand intent for the playlist manager
		Intent expandIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239195.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239195_PlaylistManager.class);

		// A list that carries only id, modes and owner becomes the manager's static current
		// playlist before the service is started.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio239195/playlist_351664_214224_239195";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio239195_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239195_track_files);
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239195_track_titles);
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239195_track_descriptions);
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239195_track_types);

		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239195_playlist.json");
		// Asks for a save after expanding, under the same file name that loadPlaylist and
		// savePlaylist use; the EXPANDED branch of the receiver does not save.
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Attaches playlist to the list: the adapter is created once and later only given the new
	 * playlist. It then scrolls to the saved first row and, if the service is already connected,
	 * runs the same auto-play check as onServiceConnected.
	 */
	private void bindPlaylistAdapter() {
		if (null == recyclerView)
			return;

		if (null == recyclerView.getAdapter()) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239195));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (null != adapter)
				adapter.setPlaylist(playlist);
		}

		// Reads the activity's own preferences, where saveListState stores listIndex; the index is
		// 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(0);
		if (null != prefs) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (null != layoutManager)
				layoutManager.scrollToPosition(listIndex);
		}

		// Covers the order in which the service connected before the playlist arrived. For
		// example, autoPlayTrackIndex 2 with the service stopped plays track 2, while a service
		// playing this same list starts nothing. The index is cleared in both cases.
		if ((null != playlist) && (null != audioService)) {
			boolean playingThis = false;

			if (0 <= autoPlayTrackIndex) {
				playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
				pendingPlaylistLoad = false;
			} else if (pendingPlaylistLoad) {
				playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
					playTrack(0);
				pendingPlaylistLoad = false;
			}
		}
	}

	@Override
	public final void onTrackSelected(int position) {
		if (0 > position)
			return;

		// Select the track
		playTrack(position);

		// Event tracking code
		getEventTag();
		getString(R.string.Audio239195_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio239195");
	}

	/**
	 * Selects the track locally, then asks the service to play it. Without an adapter item or a
	 * connected service it returns after the selection change, and nothing plays.
	 */
	private void playTrack(int position) {
		if (null != playlist)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (null != adapter) ? (AudioItem)adapter.getItem(position) : null;

		if ((null == item) || (null == audioService))
			return;

		// The service receives the whole playlist every time, starting at position 0 without
		// resuming a stored position.
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setResumePlayback(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, Audio239195.this, audioService.getClass());
		intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);

		startService(intent);

		// Forces setTrackTitle to look the title view up again.
		titleText = null;
		// If the service is not bound, the play intent is also used to bind, and
		// onServiceConnected then refreshes the controls; otherwise they are refreshed here.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateControls();
		}
	}

	/**
	 * A named file, separate from getPreferences(0), that holds REPEAT_MODE and PLAYLIST_MODE as
	 * enum names.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then stores it so
	 * getRepeatMode returns it from now on. A null or empty message shows no toast; the menu calls
	 * pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (null != audioService)
			audioService.setRepeatMode(newMode);

		if (null != playlist)
			playlist.repeatMode = newMode;

		updateRepeatIndicator(newMode);

		// Also save the setting in the preferences so it's there the next time the screen is activated
		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();

			if (null != editor) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if ((null != message) && (0 < message.length()))
			showToast(message);
	}

	/**
	 * Shuffles the local list when shuffle is turned on, then gives the service's list the same
	 * mode. The service's list is shuffled on its own only when there is no local list or its
	 * items differ from the local ones.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		if (null != playlist)
			playlist.shuffleMode = newMode;
		if ((null != playlist) && (newMode == Playlist.ShuffleMode.SHUFFLE))
			playlist.shuffle();

		Playlist servicePlaylist = (null != audioService) ? audioService.getPlaylist() : null;

		if (null != servicePlaylist) {
			servicePlaylist.shuffleMode = newMode;
			if ((newMode == Playlist.ShuffleMode.SHUFFLE) && ((null == playlist) || !servicePlaylist.hasSameItems(playlist)))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(newMode);

		// Also save the setting in the preferences so it's there the next time the screen is activated
		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();

			if (null != editor) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if ((null != message) && (0 < message.length()))
			showToast(message);
	}

	/**
	 * Preferences are read first with OFF as the default, so the fallbacks below are reached only
	 * if getPrefs returns null. A stored name that is not a RepeatMode constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode newRepeat = null;

		SharedPreferences prefs = getPrefs();
		if (null != prefs)
			newRepeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		// Try to load the repeat mode from other places if it's still null
		if (null == newRepeat) {
			if (null != playlist)
				newRepeat = playlist.repeatMode;
			else if (null != audioService)
				newRepeat = audioService.getRepeatMode();
			else
				newRepeat = Playlist.RepeatMode.OFF;
		}

		return (newRepeat);
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the default when PLAYLIST_MODE is missing.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode newShuffle = null;

		SharedPreferences prefs = getPrefs();
		if (null != prefs)
			newShuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		// Try to load the shuffle mode from other places if it's still null
		if (null == newShuffle) {
			if (null != playlist)
				newShuffle = playlist.shuffleMode;
			else if (null != audioService)
				newShuffle = audioService.getShuffleMode();
			else
				newShuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return (newShuffle);
	}

	/**
	 * Stores the first fully visible row, the playlist's player state and its current index in the
	 * activity's own preferences.
	 */
	private void saveListState() {
		if (null != layoutManager) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no fully visible row, such as an empty list or a single row taller than the
			// view, the call gives -1, and 0 is stored instead.
			if (-1 == firstItem)
				firstItem = 0;

			SharedPreferences prefs = getPreferences(0);
			if (null != prefs) {
				SharedPreferences.Editor editor = prefs.edit();

				if (null != editor) {
					editor.putInt("listIndex", firstItem);
					if (null != playlist) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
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

		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (null != item) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != item) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.addCommonMenuItems(inflater, menu));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		MenuItem subItem;
		SubMenu subMenu;

		// Set the current mode to checked

		item = menu.findItem(R.id.shuffle_mode);
		if (null != item) {
			subMenu = item.getSubMenu();
			if (null != subMenu) {
				int subItemId;

				Playlist.ShuffleMode newIndicatorMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				subItemId = (Playlist.ShuffleMode.SEQUENTIAL == newIndicatorMode) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				subItem = subMenu.findItem(subItemId);
				if (null != subItem)
					subItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (null != item) {
			subMenu = item.getSubMenu();
			if (null != subMenu) {
				int subItemId;

				Playlist.RepeatMode newRepeat = getRepeatMode();
				switch (newRepeat) {
					case ONE_TRACK:
						subItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subItemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						subItemId = R.id.repeat_mode_off;
						break;
				}
				subItem = subMenu.findItem(subItemId);
				if (null != subItem)
					subItem.setChecked(true);
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (null != audioService)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;

			case R.id.goto_current_track:
				// Always answers with the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding, so bindPlaylistAdapter can scroll
				// back to it when the expanded list arrives.
				saveListState();
				expandPlaylist();
				getEventTag();
				getString(R.string.Audio239195_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio239195");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;

			case R.id.share:
			{
				// The share text comes from the first source that yields one: the service's
				// now-playing text plus a URL source, then the local current item through
				// buildShareText, then NowPlayingFormatter's title for selectedTrack.
				String text = "";

				if ((null != audioService) && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();

					// The no_track placeholder is never shared. With now-playing text "T" and a
					// URL item whose source is S, the text becomes listening_to("T") followed by a
					// space and S, so S sits outside the formatted string, unlike in
					// buildShareText.
					if ((null != nowPlaying) && (0 < nowPlaying.length()) && !nowPlaying.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, nowPlaying);

					AudioItem currentItem = audioService.getCurrentItem();

					if ((null != currentItem) && currentItem.isUrl()) {
						if (text.length() > 0)
							text = text + " ";
						text = text + currentItem.source;
					}
				} else if ((null != playlist) && (-1 != playlist.getCurrentIndex())) {
					text = buildShareText(playlist.getCurrentItem());
				}
				if (0 == text.length()) {
					String trackTitle = NowPlayingFormatter.getTitle(this, selectedTrack);
					text = getString(R.string.listening_to, trackTitle);
				}

				handled = true;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
			}
			break;

			case R.id.repeat_mode_off:
				if (null != playlist) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (null != playlist) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (null != playlist) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.shuffle_mode_off:
				// handled stays false, so after the mode is set the item is also passed to
				// super.onOptionsItemSelected.
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * True only when the service's playlist is this screen's playlist. The receivers and controls
	 * use it to ignore playback of other lists.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public final void populateContextMenu(ContextMenu contextMenu, int position) {
		if ((null != playlist) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (null != item) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone entries also need telephony; hasTelephony treats a missing telephony
			// manager as present.
			if (ringtoneEnabled && hasTelephony())
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareContextEnabled)
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);

			// Remote files are downloaded to the audio cache (11 then plays it, 12 only
			// downloads), cancelled while queued or downloading (13) and deleted from it once
			// there (19).
			if ((null != item) && item.isDownloadable() && !item.type.isLiveStream()) {
				// Without a bound cache service, the entries shown follow CacheItem.empty().
				CacheItem cacheItem = (null != audioCacheService) ? audioCacheService.getItem(item.source) : CacheItem.empty();
				if (cacheItem.saved) {
					contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else if ((CacheItem.CacheState.QUEUED == cacheItem.state) || (CacheItem.CacheState.DOWNLOADING == cacheItem.state)) {
					contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else {
					contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean state;

		int position = item.getItemId();
		if (-1 != position) {
			Intent intent = null;

			switch (item.getGroupId()) {
				case 1: // ringtone
					if (ringtoneEnabled) {
						// Setting a sound needs two grants in order: writing system settings first
						// (requestWriteSettings, then onActivityResult), then the storage
						// permission in checkStoragePermission.
						if (canWriteSettings())
							checkStoragePermission(1, position);
						else
							requestWriteSettings(1, position);
					}
					break;

				case 2: // notification
					if (notificationEnabled) {
						if (canWriteSettings())
							checkStoragePermission(2, position);
						else
							requestWriteSettings(2, position);
					}
					break;

				case 3: // alarm
					if (alarmEnabled) {
						if (canWriteSettings())
							checkStoragePermission(3, position);
						else
							requestWriteSettings(3, position);
					}
					break;

				case 4: // share
					if (shareContextEnabled) {
						if (null != playlist) {
							AudioItem audioItem = playlist.getItem(position);

							if (null != audioItem) {
								// When buildShareText returns empty text, NowPlayingFormatter's
								// title for selectedTrack is used instead.
								String text = buildShareText(audioItem);
								if (0 == text.length()) {
									String trackTitle = NowPlayingFormatter.getTitle(this, selectedTrack);
									text = getString(R.string.listening_to, trackTitle);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (null != intent)
							startActivity(intent);
					}
					break;

				case 6: // track info
					if (null != playlist) {
						AudioItem audioItem = playlist.getItem(position);

						if (null != audioItem) {
							audioItem.type.isLiveStream();
							// pendingItem must be set before showDialog, because onPrepareDialog
							// reads it to start the fetch.
							pendingItem = audioItem;
							showDialog(DLG_LOADING_TRACK_INFO);
						}
					}
					break;

				case 11: // play cached
					if (null != playlist) {
						AudioItem audioItem = playlist.getItem(position);

						if ((null != audioItem) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Allocate a request code for the playback intent. Both PendingIntents are
							// immutable, as Android 12 and later require a mutability flag.
							int requestCode = RequestCodes.next();
							// FLAG_IMMUTABLE exists from API 23, so older versions pass 0. Each
							// PendingIntent gets its own code from RequestCodes.next(), because
							// PendingIntents match on request code and intent while ignoring
							// extras, and a shared code could return an earlier intent with stale
							// extras.
							int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;

							Playlist currentList = playlist;
							String title = (audioItem.title);
							// Carries the track index, player type 0, the playlist id when there
							// is one, the manager's action prefix and a non-empty title.
							Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);

							// Initialize the intent parameters for playing a file
							playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
							if (null != currentList)
								playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", currentList.id);
							playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239195_PlaylistManager.getActionPrefix());
							if ((null != title) && !title.isEmpty())
								playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);

							// Include the PlaylistManager load intent so the service can load this playlist
							Intent playlistLoadIntent = Audio239195_PlaylistManager.createLoadIntent(this, "Audio239195_playlist.json");
							int playlistLoadRequestCode = RequestCodes.next();
							PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, playlistLoadRequestCode, playlistLoadIntent, flags);
							playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

							// Initialize the playback intent
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, flags);

							if (null != pendingIntent) {
								// Play the file
								if (null != audioCacheService) {
									// With the cache service bound, the download is queued
									// directly with the playback PendingIntent. Otherwise the
									// cache service is started with a DOWNLOAD intent that carries
									// the same PendingIntent and AUTOPLAY true.
									audioCacheService.enqueueDownload(audioItem.source, false, true, pendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

									downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
									downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}

								// Event tracking code
								getEventTag();
								getString(R.string.Audio239195_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio239195");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12: // download
					if (null != playlist) {
						AudioItem audioItem = playlist.getItem(position);

						if ((null != audioItem) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (null != audioCacheService) {
								// The same two routes as group 11, without a playback intent and
								// with AUTOPLAY false.
								audioCacheService.download(audioItem.source);
							} else {
								Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
								downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;

				case 13:
					// Cancelling needs the bound cache service; there is no intent route for it.
					if ((null != playlist) && (null != audioCacheService)) {
						AudioItem audioItem = playlist.getItem(position);

						if (null != audioItem) {
							audioCacheService.cancelDownload(audioItem.source);
						}
					}
					break;

				case 14: // goto track
					playTrack(position);

					// Event tracking code
					getEventTag();
					getString(R.string.Audio239195_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio239195");
					break;

				case 15: // stream track
					playTrack(position);

					// Event tracking code
					getEventTag();
					getString(R.string.Audio239195_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio239195");
					break;

				case 16: // pause
					// Pause and stop act only on the row that is the service's current track in
					// this same playlist, with start position 0 and no resume.
					if ((null != audioService) && (null != playlist) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17: // stop
					if ((null != audioService) && (null != playlist) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case 18: // reset
					if ((null != audioService) && (null != playlist)) {
						// For the playing row the player seeks to 0 and the cache's stored
						// position is zeroed. For any other row only the stored position is
						// zeroed, which needs the bound cache service. The rows are redrawn only
						// when a position was reset.
						boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						state = false;

						if (playingThis) {
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);
							if (null != audioCacheService)
								audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
							state = true;
						} else if (null != audioCacheService) {
							audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
							state = true;
						}

						if (state) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (null != adapter)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case 19: // delete from storage
					if (null != playlist) {
						AudioItem audioItem = playlist.getItem(position);

						if (null != audioItem) {
							// A bound service deletes directly; otherwise a DELETE intent carrying
							// the source is sent to the cache service.
							if (null != audioCacheService) {
								audioCacheService.deleteDownload(audioItem.source);
							} else {
								Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
								startService(downloadIntent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			state = true;
		} else {
			state = super.onContextItemSelected(item);
		}

		return (state);
	}

	// Handle the storage permission, then go straight to setting the sound.
	private void checkStoragePermission(int type, int position) {

		// Record the request and position that this permission request will associate to
		pendingPermissionType = type;
		// Type 1, 2 or 3 is stored and also used as the runtime-permission request code, so
		// onRequestPermissionsResult can map the answer back to the sound type.
		pendingTrackIndex = position;

		// When the permission is missing, a rationale dialog comes first if the system says one
		// should be shown; otherwise the system prompt is requested straight away.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code comes from the field, which still holds the
								// type at this point.
								ActivityCompat.requestPermissions(Audio239195.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Context-menu types 1, 2 and 3 map to the ringtone, notification and alarm sound
			// types.
			switch (type) {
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
			// On the granted path the sound is set at once, and the pending request ends here.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument. Dismissing
	 * the dialog with back or an outside touch calls the cancel listener instead.
	 */
	private void showPermissionRationale(String rationale, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this)
			.setMessage(rationale)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener);
		Dialog dialog = alertDlg.create();
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		// Request codes 1 to 3 are the context-menu types set in checkStoragePermission. Code 3
		// (alarm) becomes TYPE_ALARM.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Records the request, then explains why the settings grant is needed. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult continues
	 * from there.
	 */
	private void requestWriteSettings(int type, int position) {
		pendingPermissionType = type;
		pendingTrackIndex = position;
		showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before API 23 there is no runtime grant for writing settings, so no check is made.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
	}

	/**
	 * Clears the fetch state at once, then posts to the handler created with the activity, so the
	 * dialogs are swapped on that thread whichever thread delivers the result.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		metadataTask = null;
		pendingItem = null;

		if (null != handler) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DLG_LOADING_TRACK_INFO);
					// Metadata counts as present only when it is non-null and is not the
					// StreamMetadata.empty() instance, compared by identity.
					if ((null != metadata) && (StreamMetadata.empty() != metadata)) {
						String newline = System.getProperty("line.separator");

						// With item title "Station" and song title "Song", the title becomes
						// "Station", two line separators, then "Song".
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;

						// The status text says online when streamStatus is non-zero and offline
						// otherwise, followed by one line each for current and unique listeners,
						// peak, maximum and bitrate.
						trackInfoShoutcast = getString((0 != metadata.streamStatus) ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
							+ newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
							+ newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
							+ newline + getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year stay empty on this path, and the description always
					// comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					// Analytics records whether the source differed from lastBadHtml.
					if (isNewHtml(item.source)) {
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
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
		// A zero scroll makes the next dialog open with its description at the top.
		trackInfoScrollY = 0;
	}

	/**
	 * Ends the fetch and keeps the tags it found with its item, where the share text reads them.
	 */
	void applyTrackInfo() {
		// When the loading dialog was cancelled, pendingItem is already null, so tags from a late
		// result are not written into any item.
		if (null != pendingItem) {
			pendingItem.artist = trackInfoArtist;
			pendingItem.album = trackInfoAlbum;
			pendingItem.year = trackInfoYear;
		}
		metadataTask = null;
		pendingItem = null;
	}

	/**
	 * Fills the info dialog's views from the track-info fields while the info is showing; dialog
	 * DLG_TRACK_INFO is refreshed this way each time it is prepared.
	 */
	void refreshTrackInfoViews() {
		// Runs only while the dialog is marked as showing and its view exists. Each section's
		// heading, separator and text are shown together when its text is non-empty, and set to
		// GONE together otherwise.
		if (showingTrackInfo && (null != trackInfoView)) {
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (null != textView) {
				// A null or empty title shows the track_has_no_title string.
				if (null != trackInfoTitle && (0 < trackInfoTitle.length()))
					textView.setText(trackInfoTitle);
				else
					textView.setText(getString(R.string.track_has_no_title));
			}

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View separator = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (null != heading)
					heading.setVisibility(View.VISIBLE);
				if (null != separator)
					separator.setVisibility(View.VISIBLE);
				if (null != textView) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != heading)
					heading.setVisibility(View.GONE);
				if (null != separator)
					separator.setVisibility(View.GONE);
				if (null != textView)
					textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			separator = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);

			if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
				if (null != heading)
					heading.setVisibility(View.VISIBLE);
				if (null != separator)
					separator.setVisibility(View.VISIBLE);
				if (null != textView) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != heading)
					heading.setVisibility(View.GONE);
				if (null != separator)
					separator.setVisibility(View.GONE);
				if (null != textView)
					textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			separator = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);

			if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
				if (null != heading)
					heading.setVisibility(View.VISIBLE);
				if (null != separator)
					separator.setVisibility(View.VISIBLE);
				if (null != textView) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != heading)
					heading.setVisibility(View.GONE);
				if (null != separator)
					separator.setVisibility(View.GONE);
				if (null != textView)
					textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			separator = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

			if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
				if (null != heading)
					heading.setVisibility(View.VISIBLE);
				if (null != separator)
					separator.setVisibility(View.VISIBLE);
				if (null != textView) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != heading)
					heading.setVisibility(View.GONE);
				if (null != separator)
					separator.setVisibility(View.GONE);
				if (null != textView)
					textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			separator = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);

			if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0)) {
				if (null != heading)
					heading.setVisibility(View.VISIBLE);
				if (null != separator)
					separator.setVisibility(View.VISIBLE);
				if (null != textView) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (null != scrollView) {
						// Posted so that the scroll runs after the text has been laid out, when
						// the saved offset can be reached. The scroll is restored only when a
						// description is shown.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (null != heading)
					heading.setVisibility(View.GONE);
				if (null != separator)
					separator.setVisibility(View.GONE);
				if (null != textView)
					textView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null source is never new, so a live stream without a source shows empty metadata.
	 */
	private boolean isNewHtml(String url) {
		return ((null != url) && !url.equals(lastBadHtml));
	}

	/**
	 * Maps the source to its cache path through the bound service and checks that the file exists
	 * on disk. It returns false without the service or with an empty path, and CacheSyncTask calls
	 * it from its background thread.
	 */
	private boolean isCachedFileAvailable(String path) {
		return (null != audioCacheService) && (null != path) && (path.length() > 0) && new File(audioCacheService.getPath(path)).exists();
	}

	// Hand a newly loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service has no list, the new one is simply handed over. If the service holds a
		// list that is not identical and is a different playlist, the method returns without
		// handing anything over.
		if ((null != audioService) && (null != newPlaylist)) {
			Playlist serviceList = audioService.getPlaylist();

			if (null != serviceList) {
				Playlist.validate();
				// Callers assign playlist = newPlaylist first, so this compares the service's list
				// with the new one.
				if (!serviceList.isIdenticalTo(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist))
						return;

					int selectedIndex = serviceList.getCurrentIndex();

					// The service's index is kept if its item still matches what the service is
					// playing. Otherwise the playing item is searched for in the new list, first
					// as an item, then by source. For example, if index 5 no longer matches and
					// the playing item is found at 7, track 7 is selected.
					if ((-1 == selectedIndex) || !AudioItem.areSame(serviceList.getItem(selectedIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (null != item) {
							selectedIndex = newPlaylist.indexOf(item);
							if (-1 == selectedIndex)
								selectedIndex = newPlaylist.indexOfSource(item.source);
						} else {
							selectedIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(selectedIndex))
						newPlaylist.setCurrentIndex(selectedIndex);
				}
				// The player state is copied whenever the service had a list, even an identical
				// one.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Updates the controls from playback broadcasts, but only while the service is playing this
	 * screen's playlist; every other broadcast is dropped at the top.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				// Get the updated state
				String stateName = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
				intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (null != audioService)
							setTrackTitle(audioService.getNowPlayingText());
						// Preparing shows the pause button, resets progress to 0 and takes the
						// title from the service.
						setPlayPauseVisible(true);
						stopBlink();
						if (null != seekBar)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Playing:
						// Update the play and pause button states
						updateControls();
						setPlayPauseVisible(true);
						stopBlink();
						break;

					case Paused:
						// Update the play and pause button display states
						setPlayPauseVisible(false);
						// Paused starts the blink of the current time; Preparing, Playing and
						// Stopped stop it.
						if (null != blinkHelper)
							blinkHelper.start();
						break;

					case Stopped:
						// After onStop the field is null, so the seek bar is looked up again
						// before it is reset.
						if (null == seekBar)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (null != seekBar)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						setPlayPauseVisible(false);
						stopBlink();
						// The title is cleared unless it already shows no_track.
						if ((null != statusText) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
						break;
				}
				// Every state change redraws all rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
					adapter.notifyDataSetChanged();
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seek position
				if (null != seekBar) {
					int seekPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update the status text
				String nowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text that arrives while the service is
				// stopped becomes an empty title, unless the title currently shows no_track.
				if ((null == nowPlayingText) || (0 == nowPlayingText.length())) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if ((null != audioService) && (AudioService.PlaybackState.Stopped == audioService.getPlayerState())) {
						if ((null != statusText) && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
				if (null != errorMessage)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Applies the manager's replies. A loaded or expanded list replaces playlist and is pushed to
	 * the service, a failed load starts an expansion, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvitix.dev18.hebrewaudiobible.Audio239195.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old local list. The service is updated when it has no list or was playing the
				// old version of this one.
				final boolean updateService = (null != audioService) && ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The playlist was loaded so access it through the manager
				Playlist newPlaylist = Audio239195_PlaylistManager.getCurrentPlaylist();

				if (null != newPlaylist) {
					playlist = newPlaylist;
					// Modes from the preferences override the ones stored with the loaded list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					bindPlaylistAdapter();
					updateModeIndicators();
					// The loaded list, now carrying the preference modes, is written back through
					// the manager.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();

					// Only the LOADED branch refreshes the controls and restarts the blink for a
					// paused service.
					if ((null != audioService) && isPlayingThisPlaylist() && (AudioService.PlaybackState.Paused == audioService.getPlayerState())) {
						if (null != blinkHelper)
							blinkHelper.start();
					}
				}
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the track arrays.
				expandPlaylist();
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239195.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as LOADED but without saving, since the expand intent asked for a
				// save. The refresh animation ends whether or not a list arrived.
				final boolean updateService = (null != audioService) && ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The playlist was expanded so access it through the manager
				Playlist newPlaylist = Audio239195_PlaylistManager.getCurrentPlaylist();

				if (null != newPlaylist) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					bindPlaylistAdapter();
					updateModeIndicators();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239195.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing extra needs to be done once the playlist is saved
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239195.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Get the playlist status
				String statusExtra = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
				// A missing status extra is ignored, and an unknown one makes valueOf throw. Only
				// ERROR_EXPANDING stops the refresh animation.
				PlaylistStatus status = (null != statusExtra) ? PlaylistStatus.valueOf(statusExtra) : null;
				if (null != status) {
					switch (status) {
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							// Stop the refresh animation
							stopRefreshAnimation();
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

	/**
	 * Any of the four cache broadcasts redraws every row; the intent is not read.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((null != recyclerView) && (null != recyclerView.getAdapter()))
				recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady
	 * asks onCreateOptionsMenu to do it later.
	 */
	private void startRefreshAnimation() {
		if (null != refreshMenuItem) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view if there is one, and always drops a deferred request.
	 */
	private void stopRefreshAnimation() {
		if (null != refreshMenuItem)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	/**
	 * Rebuilds the controls from the service. The seek bar is looked up on each call, and without
	 * it the method does nothing.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (null == seekBar)
			return;

		// The seek bar is enabled and positions are shown only when the service plays this
		// playlist. Otherwise everything returns to the idle state and the rows are redrawn.
		if ((null != audioService) && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The service's now-playing text goes into the title only when there is no cached
				// title view, no status, or the status is no_track, so an error or stream text
				// already shown survives a refresh.
				if ((null == titleText) || (null == statusText) || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());

				int currentPosition = audioService.getCurrentPosition();
				if (-1 != currentPosition) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (-1 != duration)
					setTotalTime(TimeFormatter.format(duration));
				else
					setTotalTime("0:00");

				// Restarts the one-second progress loop while playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only while this playlist is playing; the time text
					// follows the thumb in both cases.
					if (fromUser && null != audioService) {
						if (isPlayingThisPlaylist())
							audioService.seekTo(progress);

						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { }
			});

			setPlayPauseVisible(audioService.isPlaying());
		} else {
			// The idle state: disabled bar, zero times, the play button, the no_track title and no
			// blink.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			setPlayPauseVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (null != adapter)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sends the manager a LOAD for the named JSON file with a maximum age in milliseconds;
	 * PlaylistManagerReceiver handles the reply.
	 */
	private void loadPlaylist(long playlistAge) {
		// Send the playlist loading intent
		Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239195.PlaylistManager.action.LOAD", null, this, Audio239195_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239195_playlist.json");
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistAge);
		startService(intent);
	}

	private void savePlaylist() {
		// Send the playlist saving intent
		Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239195.PlaylistManager.action.SAVE", null, this, Audio239195_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239195_playlist.json");

		// The manager's static current playlist is set before the SAVE intent is sent.
		Audio239195_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Pause appears only when playing is true and the service plays this playlist. For example,
	 * while another list is playing, the play button stays shown.
	 */
	private void setPlayPauseVisible(boolean playing) {
		// Show the pause button only while this playlist is playing
		boolean showPause = playing && isPlayingThisPlaylist();

		if (null == playButton)
			playButton = (ImageButton)findViewById(R.id.play);
		if (null != playButton) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (null == pauseButton)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (null != pauseButton) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != indicator) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE keeps the current drawable and only tints it with primaryColor; the
				// other modes reset the drawable and use secondaryColor.
				case SHUFFLE:
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != indicator) {
			switch (repeat) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				// Only ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS end tinted
				// with primaryColor, and OFF with secondaryColor.
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		if ((null != message) && (0 < message.length())) {
			// Null or empty messages are ignored.
			if (null == toast)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The time texts and the title view are looked up on first use and then cached.
	 */
	private void setTotalTime(String total) {
		if (null == totalTimeText)
			totalTimeText = (TextView)findViewById(R.id.time_total);

		if (null != totalTimeText)
			totalTimeText.setText(total);
	}

	private void setCurrentTime(String current) {
		if (null == currentTimeText)
			currentTimeText = (TextView)findViewById(R.id.time_current);

		if (null != currentTimeText)
			currentTimeText.setText(current);
	}

	private void setTrackTitle(String title) {
		// statusText is stored even when the view cannot be found, so the text still reaches
		// onSaveInstanceState.
		statusText = title;

		if (null == titleText)
			titleText = (TextView)findViewById(R.id.track_title);

		if (null != titleText)
			titleText.setText(title);
	}

	/**
	 * Acts only once currentTimeText is cached. The timer then stops and the text is forced
	 * visible, so stopping never leaves the time hidden.
	 */
	private void stopBlink() {
		if (null != blinkHelper) {
			if (null != currentTimeText) {
				blinkHelper.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int type) {

		Dialog dialog;

		switch (type) {
			case DLG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, so refreshTrackInfoViews and
				// onSaveInstanceState can reach the dialog's contents.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear showingTrackInfo, so the dialog is not
							// saved as showing.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});

				dialog = alertDlgBuilder.create();
				break;

			case DLG_LOADING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the spinner has an effect only while a task is running. The
						// task is then cancelled, the item dropped and the dialog discarded.
						if (null != metadataTask) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DLG_LOADING_TRACK_INFO);
						}
					}
				});

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(type);
				break;
		}

		return (dialog);
	}

	@Override
	protected void onPrepareDialog(int type, Dialog dialog) {
		super.onPrepareDialog(type, dialog);

		switch (type) {
			case DLG_TRACK_INFO:
				refreshTrackInfoViews();
				break;

			case DLG_LOADING_TRACK_INFO: {
				final AudioItem item = pendingItem;
				if (null != item) {
					// Live streams use MetadataFetchTask on the source, unless the source equals
					// lastBadHtml, in which case empty metadata is shown at once.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.source)) {
							final MetadataFetchTask.ResultListener listener = new Audio239195_TrackInfoResultListener(this, item);
							final MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
							metadataTask = fetchTask;
							fetchTask.execute(new String[]{item.source});
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						// Other items read their tags either from an asset through a file
						// descriptor or from the source path. Results go to a callback bound to
						// this activity and item.
						final MetadataCallback listener = new Audio239195_TrackInfoMetadataCallback(this, item);

						if (item.isAsset()) {
							final AssetInfoTask assetTask = new AssetInfoTask(listener);
							metadataTask = assetTask;
							try {
								String fileName = item.source;
								// Assets are opened relative to the playlist folder when one is
								// set: folder "audio" and source "a.mp3" open "audio/a.mp3".
								String prefix = (null != playlist) ? playlist.folder : null;
								fileName = ((null != prefix) && !"".equals(prefix)) ? (prefix + "/" + fileName) : fileName;
								// openFd throws IOException for a missing asset or one stored
								// compressed. The catch then shows what the item itself says.
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch (IOException ioe) {
								ioe.printStackTrace();
								// The fallback is posted, so it runs after this preparation has
								// finished.
								if (null != handler)
									handler.post(new Audio239195_TrackInfoFallbackRunnable(this, item));
							}
						} else {
							final FileInfoTask fileTask = new FileInfoTask(listener);
							metadataTask = fileTask;
							fileTask.execute(new String[]{item.source});
						}
					}
				} else {
					// With no pending item, the loading dialog is dismissed at once and a toast tells
					// why.
					if (null != handler)
						handler.post(new Audio239195_UnableToGetTrackInfoRunnable(this));
					Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (50 == requestCode) {
			if (canWriteSettings()) {
				if ((-1 != pendingPermissionType) && (-1 != pendingTrackIndex))
					checkStoragePermission(pendingPermissionType, pendingTrackIndex);
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A null TelephonyManager counts as telephony present. PHONE_TYPE_NONE, as on a device without
	 * a phone radio, counts as absent.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (null == manager) || (TelephonyManager.PHONE_TYPE_NONE != manager.getPhoneType());
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream and,
	 * for ringtones, telephony; each failure shows a toast. On success SetRingtoneService receives
	 * the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int index, int type) {

		// Check whether external storage is mounted
		String state = Environment.getExternalStorageState();
		boolean sdcard = Environment.MEDIA_MOUNTED.equals(state);
		if (sdcard) {
			if (null != playlist) {
				AudioItem audioItem = null;

				// An index of -1 is invalid and leads to the could-not-get-item toast.
				if (playlist.isValidIndex(index))
					audioItem = playlist.getItem(index);

				if (null != audioItem) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() && (RingtoneManager.TYPE_RINGTONE == type)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the ringtone, notification and alarm types are valid. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return (getString(R.string.alarm_sound));

			case RingtoneManager.TYPE_NOTIFICATION:
				return (getString(R.string.notification_sound));

			case RingtoneManager.TYPE_RINGTONE:
				return (getString(R.string.ringtone));

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Title "T", album "A", no artist and year "Y" give "T (A, Y)". A web URI is appended after a
	 * space. With no title, the URI alone is used. A non-empty result goes through the listening_to
	 * string.
	 */
	private String buildShareText(AudioItem audioItem) {
		String text = "";

		if (null != audioItem) {
			String nowPlaying = audioItem.title;

			boolean hasTitle = (null != nowPlaying) && (0 < nowPlaying.length());

			if (hasTitle) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (null != album) && (0 < album.length());
				boolean hasArtist = (null != artist) && (0 < artist.length());
				boolean hasYear = (null != year) && (0 < year.length());

				// Other combinations: artist "Ar" and year "Y" give "T (Ar, Y)"; album alone gives
				// "T (A)"; with none of the three, the title stands alone.
				if (hasAlbum || hasArtist || hasYear) {
					text = nowPlaying + " (";
					if (hasAlbum) {
						text = text + album;
						if (hasArtist) {
							text = text + ", " + artist;
							if (hasYear)
								text = text + ", " + year;
						} else if (hasYear)
							text = text + ", " + year;
					} else if (hasArtist) {
						text = text + artist;
						if (hasYear)
							text = text + ", " + year;
					} else if (hasYear)
						text = text + year;

					text = text + ")";
				} else {
					text = nowPlaying;
				}

				// A web source is appended after the title part, inside the listening_to text.
				if (audioItem.isUrl()) {
					if (text.length() > 0)
						text = text + " ";
					text = text + audioItem.source;
				}
			} else {
				// Without a title the source is used on its own, even when it is not a URL.
				String uri = audioItem.source;
				if ((null != uri) && (0 < uri.length()))
					text = audioItem.source;
			}
		}
		if (0 < text.length())
			text = getString(R.string.listening_to, text);

		return (text);
	}

	@Override
	public void onClick(View v) {
		if (null != v) {
			int id = v.getId();

			if (id == R.id.play) {
				if (null != audioService) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio239195.this, audioService.getClass());
					// Without a playlist index 0 is sent; with one, its current index is sent,
					// which may be -1 when nothing is selected.
					int index = (null != playlist) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
					intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);

					// Event tracking code
					getEventTag();
					getString(R.string.Audio239195_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio239195");
				}
			} else if (id == R.id.pause) {
				if (null != audioService)
					startService(new Intent(audioService.getPauseAction(), null, Audio239195.this, audioService.getClass()));
			} else if (id == R.id.stop) {
				if (null != audioService)
					startService(new Intent(audioService.getStopAction(), null, Audio239195.this, audioService.getClass()));
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, Audio239195.this, audioService.getClass()));
				else if (null != playlist) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, Audio239195.this, audioService.getClass()));
				else if (null != playlist) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
				// ONE_TRACK, ALL_TRACKS; each change is announced by a toast.
				if (Playlist.ShuffleMode.SEQUENTIAL == getShuffleMode())
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	protected final String getActivityType() { return ("Audio"); }

	@Override
	protected void onUserLeaveHint() { }

	// Brings the cached state of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Posts one adapter refresh when the pass changed something and was not cancelled.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled() && result && (null != recyclerView)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on a background thread and reads the activity's playlist and service fields
			// directly.
			Playlist currentPlaylist = playlist;
			boolean changed = false;
			if ((null != currentPlaylist) && (null != audioCacheService)) {
				// CacheSettings.isEnabled decides whether saved files count as available, and
				// isAutoDownloadEnabled decides whether queued downloads are started.
				boolean storageAvailable = CacheSettings.isEnabled();
				boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
				if (null != audioService) {
					// With the service connected, the pass also marks the row of the service's
					// current item as playing, streaming or paused, and sets any other row still
					// marked playing or streaming to STOPPED.
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (null != audioItem) {
							String uri = audioItem.source;
							boolean isCurrent = audioItem.isSameItem(currentItem);
							if (audioCacheService.isLoaded(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A saved entry whose file is gone, or whose cache setting is off,
								// is unmarked. A DOWNLOADED entry becomes saved when its file
								// exists and READY otherwise.
								if (cacheItem.saved) {
									if (!(storageAvailable && isCachedFileAvailable(uri))) {
										audioCacheService.setSaved(uri, false);
										changed = true;
									}
								} else if (CacheItem.CacheState.DOWNLOADED == cacheItem.state) {
									if (storageAvailable && isCachedFileAvailable(uri))
										audioCacheService.setSaved(uri, true);
									else
										audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A QUEUED, downloadable, non-live item is downloaded when
								// auto-download is enabled; this alone does not set changed.
								if (networkAvailable && (CacheItem.CacheState.QUEUED == state)) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										audioCacheService.download(audioItem.source);
								} else if (((CacheItem.CacheState.PLAYING == state) || (CacheItem.CacheState.STREAMING == state)) && (!playingThis || !isCurrent)) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// For the current row, playing sets STREAMING or PLAYING and paused
							// sets PAUSED. Any other service state skips the row without setting
							// changed.
							if (playingThis && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								} else {
									if (!audioService.isPaused())
										continue;
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without the service only the saved and downloaded states are reconciled, and
					// rows left as they are do not set changed.
					int count = playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (null != audioItem) {
							String uri = audioItem.source;
							if (audioCacheService.isLoaded(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.saved) {
									if (storageAvailable && isCachedFileAvailable(uri))
										continue;
									audioCacheService.setSaved(uri, false);
								} else {
									if (CacheItem.CacheState.DOWNLOADED != cacheItem.state)
										continue;
									if (storageAvailable && isCachedFileAvailable(uri))
										audioCacheService.setSaved(uri, true);
									else
										audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
								}
								changed = true;
							}
						}
					}
				}
			} else if (null != playlist) {
				AudioCacheService service = audioCacheService;
			}
			// True only when some cache state was altered.
			return changed;
		}

		@Override
		protected void onCancelled() { }
	}
}
