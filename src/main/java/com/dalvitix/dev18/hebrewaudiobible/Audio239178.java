/*
 * Runs a screen that shows an audio playlist in a RecyclerView and drives a bound AudioService
 * through start-service intents for play, pause, stop, skip and seek. The playlist comes either
 * from resource arrays built in place or, when those arrays need expanding, from
 * Audio239178_PlaylistManager, which hands it over through a static slot and then announces it
 * with local broadcasts that PlaylistManagerReceiver handles. onStart binds the playback and cache
 * services and registers the local receivers, and onStop saves the playlist, unbinds and
 * unregisters, so the fields set in between hold only while the screen is started. currentPlaylist
 * is shared by the adapter, the service, the cache sync task and the share and context-menu
 * actions. Row context menus set ringtone, notification or alarm sounds after a write-settings and
 * storage permission chain, share text, show a track-info dialog fed by background metadata tasks,
 * and manage downloads in AudioCacheService.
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
 * Acts as the click listener for the transport and mode buttons and as the adapter's row-selection
 * and context-menu listener; refreshAdapter passes this activity to PlaylistAdapter in all three
 * roles.
 */
public class Audio239178 extends AndromoActivity implements View.OnClickListener,

	PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean firstRun = true;

	/**
	 * Static, so one state object is shared by every instance and outlives recreation;
	 * checkActivityState hands it this activity with the tag "none".
	 */
	private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

	/**
	 * Set by applyColors only when the high colour differs from opaque white, and painted onto the
	 * music_controls layout.
	 */
	private int backgroundColor;
	/**
	 * Last text given to setTrackTitle, kept even when no title view exists; it is saved as
	 * "StatusText", restored in onCreate, and compared with the no_track string to decide whether
	 * a new now-playing title may overwrite it.
	 */
	private String statusText;
	/**
	 * Filled from the binder in audioConnection and cleared in onDestroy; it is null until the
	 * first connection, so each use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Takes bindService's return value in onStart, becomes true on connect and false on disconnect
	 * or in onStop; it stops onStart from binding twice and onStop from unbinding a connection
	 * that was never made.
	 */
	private boolean cacheBound;
	/**
	 * Cache service reached through cacheConnection; while null, download and delete requests fall
	 * back to start-service intents, and cancel requests are skipped.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled with interrupt and cleared in onStop; its loop checks isCancelled per item, so
	 * cancellation stops it between playlist items.
	 */
	private Audio239178.CacheSyncTask cacheSyncTask;
	/**
	 * View inflated for dialog 2 in onCreateDialog; refreshTrackInfoViews fills it and
	 * onSaveInstanceState reads its scroll view's offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, saved only while that dialog shows; it is reset to 0 for
	 * each new info and reapplied by a scrollTo posted after the description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are what dialog 2 shows; each is written in onSaveInstanceState and read
	 * back in onCreate, so the dialog keeps its content across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is pending. It is saved as a
	 * parcelable and, when restored, makes onCreate request the playlist with a max age of 0
	 * instead of one day.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task; onDestroy and the progress dialog's cancel listener cancel it, and
	 * each fetch callback clears it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Written by TrackInfoResultListener.onError; volatile, so a read sees the latest write
	 * whichever thread made it. isNewTrackInfo compares against it to skip fetching a URL that
	 * failed.
	 */
	volatile String lastInvalidUrl;
	/**
	 * True when Playlist.isExpandable reports that the track arrays must go through the playlist
	 * manager; it selects manager load and save over the in-place build and is saved across
	 * recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshAdapter and onServiceConnected start track 0 once a service and playlist
	 * exist; both clear it after acting.
	 */
	private boolean autoPlayFirst;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, or null before the menu exists or when refresh was removed;
	 * startRefreshAnimation defers through startProgressWhenReady while it is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
	 * spinner when it finds this set, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is up; OK and cancel clear it. onSaveInstanceState captures the scroll
	 * offset only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The list on screen; it is replaced by the manager's loaded playlist, or by the service's own
	 * object when both are the same playlist, and it is what the adapter, service, savePlaylist
	 * and the cache task read.
	 */
	private Playlist currentPlaylist;
	private TrackInfoLoader trackInfoLoader;
	/**
	 * Cached views looked up lazily; onStop clears seekBar and titleView, and playTrack clears
	 * titleView, so the next update finds them again and rewrites the title.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 from the constructor; share text passes it to NowPlayingFormatter.getTitle when no other
	 * now-playing text can be built.
	 */
	int currentTrack;
	/**
	 * Re-read from PodcastPreferences at each onStart.
	 */
	private PlayerType playerType;
	/**
	 * One toast reused by showToast, so a quick series of mode changes replaces the text instead
	 * of queuing toasts.
	 */
	private Toast toast;
	/**
	 * Colour for the play and pause buttons, the time and title text and active mode indicators;
	 * it starts at 0xdfffffff and updateToolbarColors replaces it.
	 */
	private int accentColor;
	/**
	 * Colour for inactive shuffle and repeat indicators; it equals accentColor unless the toolbar
	 * theme supplies an inactive colour.
	 */
	private int secondaryColor;
	/**
	 * serviceBound is set once the service connects; bindingPending is set as soon as bindService
	 * is called and stays set until onStop.
	 */
	private boolean serviceBound;
	/**
	 * Together with serviceBound it keeps onStart from binding again while a bind is outstanding,
	 * and makes onStop unbind even when the connection has not arrived yet, since bindService
	 * already registered it.
	 */
	private boolean bindingPending;
	/**
	 * Capability switches set in the constructor: ringtone, notification and alarm off, share on.
	 * populateContextMenu adds an entry only when its switch is on, and onContextItemSelected
	 * checks the switch again.
	 */
	private boolean canSetRingtone;
	private boolean canSetNotification;
	private boolean canSetAlarm;
	private boolean canShare;
	private boolean showShareAction;
	/**
	 * Handler bound to the looper of the thread that constructs the activity; track-info callbacks
	 * post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; it stays -1 when no default display is returned.
	 */
	private int rotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, read only on first creation; it plays once a
	 * service and playlist exist, if the service is stopped or paused on another playlist, and is
	 * then reset to -1 so it plays only once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Delegates to the shared static state with the tag "none".
	 */
	@Override
	final protected boolean checkActivityState() {

		return activityState.check(this, "none");

	}

	@Override
	public final String[] getActivityClasses() {

		return getResources().getStringArray(R.array.activity_000_classes);

	}

	@Override
	final protected String getActivityTitle() {

		return getString(R.string.Audio239178_activity_title);

	}

	/**
	 * Uses audio_main as the content view; onCreate then looks up the controls stub, buttons and
	 * recycler in it.
	 */
	@Override
	final protected void setContentLayout() {

		setContentView(R.layout.audio_main);

	}

	@Override
	final protected String getActivityType() {

		return "Audio";

	}

	/**
	 * Seeds defaults after the field initializers have run; -1 in currentTrack, pendingType and
	 * pendingIndex means no track and no pending sound request.
	 */
	public Audio239178() {

		super();

		this.currentTrack = -1;
		this.pendingType = -1;
		this.pendingIndex = -1;

		this.playerType = PlayerType.STREAM;

		this.toast = null;
		this.accentColor = 0xdfffffff;
		this.secondaryColor = 0xdfffffff;

		this.serviceBound = false;
		this.bindingPending = false;
		this.canSetRingtone = false;
		this.canSetNotification = false;
		this.canSetAlarm = false;
		this.canShare = true;
		this.showShareAction = true;

		this.blinkOn = false;

	}

	/**
	 * Inflates the controls, wires buttons, sets up the list, restores saved state, then chooses
	 * where the playlist comes from: a manager load, an in-place build from resource arrays, or
	 * waiting for a load already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio239178_activity_title);

		// The controls arrive through a ViewStub and are inflated here once; if inflation gives no
		// view the stub is hidden so it takes no space.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id from the inflated layout instead of replacing it with
			// the stub's.
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not already cached; setPlayPauseVisible uses the same
		// lazy lookup. Each found button routes clicks to onClick.
		if (this.playButton == null) {

			this.playButton = (ImageButton)findViewById(R.id.play);

		}

		if (this.playButton != null) {

			this.playButton.setOnClickListener(this);

		}

		if (this.pauseButton == null) {

			this.pauseButton = (ImageButton)findViewById(R.id.pause);

		}

		if (this.pauseButton != null) {

			this.pauseButton.setOnClickListener(this);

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

		// The recycler is used without a null check, so audio_main must contain R.id.recycler;
		// setHasFixedSize lets the list skip resizing itself when adapter content changes.
		this.recycler = (RecyclerView) findViewById(R.id.recycler);
		this.recycler.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recycler.setLayoutManager(layoutManager);

		// Set when the saved state held a pending info item; together with showingTrackInfo it
		// makes loadPlaylist use a max age of 0 instead of one day.
		boolean waitingForTrackInfo = false;
		// Keys read here must match those written in onSaveInstanceState; missing ints fall back
		// to 0 or -1 and missing strings to null.
		if (savedInstanceState != null) {

			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastInvalidUrl = savedInstanceState.getString("LastBad7Html");

			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null)
				waitingForTrackInfo = true;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored status is written back through setTrackTitle so the title view shows it
			// straight away.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {

				setTrackTitle(this.statusText);

			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			// -1 means no sound request was waiting on a permission or settings screen.
			this.pendingType = savedInstanceState.getInt("PendingPermissionType", -1);
			this.pendingIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);

		}

		// Extras are read only on first creation, so a recreated activity does not replay the
		// auto-play request.
		Intent intent = this.getIntent();
		if (intent != null && savedInstanceState == null) {

			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);

		}

		// When the manager is not already loading, an expandable playlist is requested from it and
		// a fixed one is built here; when it is loading, the result arrives later as a broadcast.
		this.autoPlayFirst = false;
		if (!Audio239178_PlaylistManager.isBusyLoading(this)) {

			this.playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio239178_track_types, R.array.Audio239178_track_files);
			if (this.playlistExpandable) {

				this.needRefreshAction = true;
				// 60*60*24*1000 is 86,400,000 milliseconds, one day; 0 is used while track info is
				// showing or pending.
				loadPlaylist((showingTrackInfo || waitingForTrackInfo) ? 0 : 60*60*24*1000);

			}
			else {

				// Builds the playlist straight from the four resource arrays with the same id
				// expandPlaylist uses, the stored shuffle and repeat modes, and this class as
				// owner, then shows it.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio239178/playlist_351664_214224_239178";
				Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio239178_track_files,
					R.array.Audio239178_track_titles, R.array.Audio239178_track_descriptions,
					R.array.Audio239178_track_types);
				withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.ownerClass = this.getClass().getName();
				this.currentPlaylist = withTracks.build();

				refreshAdapter();

			}

		}
		else {

			// With saved state, playlistExpandable and needRefreshAction were already restored
			// above, so they are recomputed only on first creation.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio239178_track_types, R.array.Audio239178_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// If the manager is expanding, the spinner is started or deferred until the menu
			// exists.
			if (Audio239178_PlaylistManager.isExpanding(this))
				startRefreshAnimation();

		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		// Records the display rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {

			this.rotation = display.getRotation();

		}

		// Opaque white makes updateToolbarColors take its colours from the toolbar theme.
		this.updateToolbarColors(0xffffffff);

	}

	/**
	 * Opaque white as highColor is treated as no colour and leaves the background unchanged;
	 * lowColor goes to updateToolbarColors, where white again means theme colours.
	 */
	@Override
	protected final void applyColors(int highColor, int lowColor) {

		if (highColor != 0xffffffff) {

			this.backgroundColor = highColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.backgroundColor);

		}
		this.updateToolbarColors(lowColor);

	}

	/**
	 * Picks the accent and inactive colours and tints every control with them. Example: color
	 * white with a toolbar theme gives accent = the theme's active colour and secondary = its
	 * inactive colour for that accent; with no theme, accent keeps the previous accentColor
	 * (0xdfffffff at first) and secondary equals it.
	 */
	private void updateToolbarColors(int color) {

		int accent;
		// Opaque white means no explicit colour was given.
		if (color == 0xffffffff) {
			int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
				accent = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, theme));
			else
				accent = this.accentColor;
		}
		else
			accent = color;

		// Both start as the accent; only a toolbar theme gives the indicators a separate inactive
		// colour.
		this.accentColor = accent;
		this.secondaryColor = accent;
		int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
			this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, theme), accent);

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(this.accentColor);

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(this.accentColor);

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(this.accentColor);

	}

	/**
	 * Builds "audio_event" from the activity type.
	 */
	private static String eventName() {

		return "Audio".toLowerCase() + "_event";

	}

	/**
	 * Binds AudioService, registers the four local receivers, starts and binds the cache service,
	 * then draws the playback area. Every step is guarded by a field that onStop resets, so
	 * repeated starts do not bind or register twice.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// bindingPending blocks a second bind while the first connection is still on its way.
		if (!this.serviceBound && !this.bindingPending) {

			this.bindingPending = true;
			Intent serviceIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null,
				this, AudioService.class);
			serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);

		}

		// Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
		// these receivers.
		if (this.audioServiceReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(this.audioServiceReceiver, stateFilter);
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239178.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239178.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239178.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
		}

		// The cache service is started so that downloads outlive this screen, and bound to take
		// its requests; its broadcasts refresh the rows, which show each track's cache state.
		if (!this.cacheBound) {
			Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			// Storing bindService's result means a failed bind leaves cacheBound false and onStop
			// will not try to unbind it.
			this.cacheBound = bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
		}

		// Until the service connects this shows the stopped, no-track state.
		updatePlaybackUi();

	}

	/**
	 * On return from the stopped state, an expandable playlist is refreshed according to the
	 * manager's status: EXPANDED re-expands it, SAVED reloads the saved file with a one-day max
	 * age.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		if (this.playlistExpandable) {

			AdManager.refresh();

			PlaylistStatus status = Audio239178_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(60*60*24*1000);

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
	 * Writes the scroll position and playlist state to preferences each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		this.savePosition();

		this.retainingInstance = false;

	}

	@Override
	public final void refreshAds() {

		super.refreshAds();

		AdManager.loadAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

	}

	/**
	 * Saves the playlist, stops the cache task, then unbinds and unregisters everything registered
	 * in onStart, clearing each field so onStart can register again.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		// Skipped while the manager is already saving, so two saves are not queued.
		if (this.playlistExpandable && !Audio239178_PlaylistManager.isBusySaving(this))
			savePlaylist();

		if (this.cacheSyncTask != null) {

			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;

		}

		// Unbinds when a bind was only requested, as well as when it connected.
		if (this.serviceBound || this.bindingPending) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindingPending = false;
		}
		if (this.audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}
		// Dropping these views makes updatePlaybackUi find them again and rewrite the title after
		// a restart.
		this.titleView = null;
		this.seekBar = null;

		stopRefreshAnimation();

	}

	/**
	 * Cancels any track-info fetch and forgets its item, stops the blink timer and drops the
	 * service reference before the base class finishes tearing down.
	 */
	@Override
	protected void onDestroy() {

		if (this.trackInfoTask != null) {

			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;

		}

		this.trackInfoItem = null;

		if (this.blinkTimer != null)
			this.blinkTimer.stop();

		this.audioService = null;

		super.onDestroy();

	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();

	}

	/**
	 * Writes every value onCreate reads back, under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (this.trackInfoItem != null) {

			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);

		}

		outState.putString("LastBad7Html", this.lastInvalidUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll offset is captured only while the info dialog shows; otherwise the key is not
		// written and onCreate reads 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {

			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);

		outState.putInt("PendingPermissionType", this.pendingType);
		outState.putInt("PendingPermissionTrack", this.pendingIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Puts a playlist with the id, modes and owner but no added tracks into the manager's static
	 * slot, then starts the manager with EXPAND, the four resource ids, the file name and a
	 * save-after-expanding flag. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast,
	 * handled by PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {

		Intent refreshIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239178.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(), Audio239178_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio239178/playlist_351664_214224_239178";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = this.getClass().getName();
		// The slot must be filled before startService, since the manager service reads it when
		// handling EXPAND.
		Audio239178_PlaylistManager.setLoadedPlaylist(expander.build());
		refreshIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio239178_track_files);
		refreshIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio239178_track_titles);
		refreshIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio239178_track_descriptions);
		refreshIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio239178_track_types);
		refreshIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
			"Audio239178_playlist.json");
		// Asks the manager to write the expanded playlist to Audio239178_playlist.json afterwards,
		// so a later load can read it.
		refreshIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(refreshIntent);

		startRefreshAnimation();

	}

	/**
	 * Creates the adapter the first time and otherwise swaps its playlist, restores the saved
	 * scroll position, then handles auto-play. Example: autoPlayTrack 3 with the service stopped
	 * plays track 3 and resets it to -1; with autoPlayTrack -1 and autoPlayFirst false the method
	 * returns before clearing anything.
	 */
	final private void refreshAdapter() {

		if (this.recycler == null)
			return;

		// The adapter receives this activity as context, context-menu listener and click listener,
		// plus the row layout.
		if (this.recycler.getAdapter() == null) {

			this.recycler.setAdapter(new PlaylistAdapter(this, this, this,
				this.currentPlaylist, R.layout.audio_list_row_audio239178));

		}
		else {

			PlaylistAdapter a = (PlaylistAdapter)this.recycler.getAdapter();
			if (a != null) {

				a.setPlaylist(this.currentPlaylist);

			}

		}

		// getPreferences is this activity's private file, separate from the getPrefs file that
		// holds the modes; savePosition writes listIndex there.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {

			int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {

				this.layoutManager.scrollToPosition(index);

			}

		}

		// Auto-play needs both a playlist and a bound service; otherwise the request waits for
		// onServiceConnected.
		if (this.currentPlaylist != null && this.audioService != null) {

			if (this.autoPlayTrack >= 0) {

				boolean sameAsCurrent = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsCurrent)) {

					playTrack(this.autoPlayTrack);

				}

				this.autoPlayTrack = -1;

			}
			else if (!this.autoPlayFirst)
				return;
			else {

				boolean sameAsCurrent = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsCurrent)) {

					playTrack(0);

				}

			}

			this.autoPlayFirst = false;

		}

	}

	/**
	 * Negative positions are ignored; RecyclerView uses -1 for no position.
	 */
	@Override
	public final void onTrackSelected(int position) {

		if (position < 0)
			return;

		this.playTrack(position);

		eventName();
		String title = getString(R.string.Audio239178_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio239178");

	}

	/**
	 * Marks the index on the playlist first, so rows show the choice even without a service. With
	 * a service and an item at that index, it hands the playlist over, resets start position and
	 * resume, and sends a play intent with TRACK_INDEX. startService keeps the service running
	 * apart from the binding.
	 */
	private void playTrack(int index) {

		if (this.currentPlaylist != null) {

			// Sets the index even when the later lookup fails.
			this.currentPlaylist.setCurrentIndex(index);

		}

		// The adapter is null before refreshAdapter has run, and then nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter)this.recycler.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if (audioItem != null && this.audioService != null) {

			this.audioService.setPlaylist(this.currentPlaylist);
			this.audioService.startPosition = 0;
			this.audioService.setResumePlayback(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
				this.audioService.getClass());
			intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);

			startService(intent);

			this.titleView = null;

			// Binding with the play intent reconnects a dropped service; if already bound, the
			// controls are redrawn at once.
			if (!this.serviceBound) {

				this.bindingPending = true;
				bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);

			}
			else {

				updatePlaybackUi();

			}

		}

	}

	/**
	 * Preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's own
	 * preferences used for list position.
	 */
	private SharedPreferences getPrefs() {

		return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity",
			MODE_PRIVATE);

	}

	/**
	 * Applies the repeat mode to the service and the playlist, redraws the indicator, stores the
	 * mode name and shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		if (this.audioService != null) {

			this.audioService.setRepeatMode(mode);

		}

		if (this.currentPlaylist != null) {

			this.currentPlaylist.repeatMode = mode;

		}

		updateRepeatIndicator(mode);

		// Save the repeat mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so getRepeatMode called right after reads the new
				// value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {

			showToast(message);

		}

	}

	/**
	 * Sets the shuffle mode on both the activity's and the service's playlists, shuffling each
	 * when the mode is SHUFFLE, then redraws, stores and toasts as setRepeatMode does.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

		if (this.currentPlaylist != null) {

			this.currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				this.currentPlaylist.shuffle();

		}

		Playlist playlist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
		if (playlist != null) {

			playlist.shuffleMode = mode;
			// The service's playlist is shuffled only when it lacks the same items as
			// currentPlaylist, or there is no currentPlaylist; when they match, only
			// currentPlaylist's shuffle is applied.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				((this.currentPlaylist != null) ? !playlist.hasSameItems(this.currentPlaylist) : true)) {
				playlist.shuffle();
			}

		}

		updateShuffleIndicator(mode);

		// Save the shuffle mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {

			showToast(message);

		}

	}

	/**
	 * Reads the stored repeat mode name, defaulting to OFF. valueOf throws
	 * IllegalArgumentException for an unknown stored name and never returns null, so the fallback
	 * chain runs only when getPrefs gives null.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		// Restore the repeat mode.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored string must be a RepeatMode constant name, as written by setRepeatMode.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (this.currentPlaylist != null)
				mode = this.currentPlaylist.repeatMode;
			else if (this.audioService != null)
				mode = this.audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;

	}

	/**
	 * Same as getRepeatMode for shuffle, with SEQUENTIAL as the default and PLAYLIST_MODE as the
	 * key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		// Retrieve the shuffle mode.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (this.currentPlaylist != null)
				mode = this.currentPlaylist.shuffleMode;
			else if (this.audioService != null)
				mode = this.audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;

	}

	/**
	 * Saves the first fully visible row, plus the playlist's player state name and current index
	 * when a playlist exists; refreshAdapter scrolls back to listIndex.
	 */
	private void savePosition() {

		if (this.layoutManager != null) {

			// -1 comes back when no row is fully visible and is stored as 0.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.currentPlaylist != null) {
						editor.putString("playerState", this.currentPlaylist.playerState.name());
						editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}

		}

	}

	/**
	 * Inflates the list menu, shows share as an action or removes it, keeps refresh only when
	 * needRefreshAction is set, and starts a deferred spinner now that the refresh item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// showShareAction is set in the constructor, so share is kept as an always-shown action
		// with its icon.
		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept in refreshItem so the spinner can expand and collapse it later.
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class adds its shared items and returns the menu result.
		return super.addCommonMenuItems(inflater, menu);

	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu is shown, so the
	 * marks follow changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {

			SubMenu sub = item.getSubMenu();
			if (sub != null) {

				int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = sub.findItem(id);
				if (item != null) {

					item.setChecked(true);

				}

			}

		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {

			SubMenu sub = item.getSubMenu();
			if (sub != null) {

				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				item = sub.findItem(id);
				if (item != null) {

					item.setChecked(true);

				}

			}

		}

		return super.onPrepareOptionsMenu(menu);

	}

	/**
	 * Handles refresh, stop, mode and share items; anything else, and the shuffle items, go on to
	 * the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

			// Only shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saves the scroll position before expanding, so the list can return to it once the
			// new playlist arrives.
			case R.id.refresh:
				savePosition();
				expandPlaylist();

				eventName();
				String title = getString(R.string.Audio239178_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio239178");
				Analytics.logEvent("Audio", "Refresh", null);

				handled = true;
				break;

			case R.id.stop:
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// handled stays false, so after the mode is set the base class still receives the
			// item.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			// Repeat changes from the menu apply only when a playlist exists.
			case R.id.repeat_mode_off:
				if (this.currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// Builds share text in order of preference: the service's now-playing text (when not
			// empty and not no_track), with the source appended for URL items; otherwise the
			// playlist's current item through getNowPlayingText; otherwise a title from
			// NowPlayingFormatter for currentTrack.
			case R.id.share: {
				String nowPlaying = "";
				AudioItem currentItem = null;
				// Example: service text "Song" on a URL item gives listening_to("Song") followed
				// by a space and the item's source.
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String playing = this.audioService.getNowPlayingText();
					if (playing != null && playing.length() > 0 && !playing.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, playing);
					}
					currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += currentItem.source;
					}
				}
				else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
					nowPlaying = getNowPlayingText(this.currentPlaylist.getCurrentItem());
				}
				// Empty text at this point falls back to the formatter's title, so a share is
				// always sent.
				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, this.currentTrack));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
			}
				break;

			default:
				break;

		}

		// Items left unhandled are passed to the base class.
		return handled || super.onOptionsItemSelected(item);

	}

	/**
	 * True when the service holds a playlist that isSamePlaylist matches with currentPlaylist;
	 * playing, paused or stopped makes no difference here.
	 */
	private boolean isCurrentPlaylistPlaying() {

		return this.audioService != null && this.currentPlaylist != null &&
			this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());

	}

	/**
	 * Builds a row's context menu; the group id encodes the action and the item id carries the row
	 * position, which onContextItemSelected reads back. Invalid positions add nothing.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {

		if (this.currentPlaylist == null || !this.currentPlaylist.isValidIndex(position))
			return;

		AudioItem item = this.currentPlaylist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(0x6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs telephony.
		if (this.canSetRingtone && hasTelephony())
			menu.add(0x1, position, 0, R.string.audio_context_menu_ringtone);
		if (this.canSetNotification)
			menu.add(0x2, position, 0, R.string.audio_context_menu_notification_sound);
		if (this.canSetAlarm)
			menu.add(0x3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (this.canShare)
			menu.add(0x4, position, 0, R.string.audio_context_menu_share);
		// Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
		// cancelled while queued or downloading (13) and deleted from it once there (19).
		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
			// Without a bound cache service the item counts as empty, so the download entries are
			// offered.
			CacheItem cacheItem = this.audioCacheService != null ? this.audioCacheService.getItem(item.source) : CacheItem.empty();
			if (cacheItem.saved)
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}

	}

	/**
	 * The item id is the row position and the group id the action; id -1 goes straight to the base
	 * class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = true;

		// populateContextMenu passes the row position as the item id.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		AudioItem audioItem = null;
		Intent intent = null;

		switch (item.getGroupId()) {

			// Write-settings access is checked first; without it, requestWriteSettings keeps the
			// request pending and sends the user to system settings, and onActivityResult resumes
			// it.
			case 1: // Ringtone
				if (this.canSetRingtone) {

					if (canWriteSettings())
						setSoundWithPermission(1, position);
					else
						requestWriteSettings(1, position);

				}
				break;

			case 2: // Notification sound
				if (this.canSetNotification) {

					if (canWriteSettings())
						setSoundWithPermission(2, position);
					else
						requestWriteSettings(2, position);

				}
				break;

			case 3: // Alarm sound
				if (this.canSetAlarm) {

					if (canWriteSettings())
						setSoundWithPermission(3, position);
					else
						requestWriteSettings(3, position);

				}
				break;

			// Shares one row's text through a chooser-less ACTION_SEND; a missing playlist or item
			// gives an error toast instead.
			case 4: // Share
				if (this.canShare) {

					if (this.currentPlaylist != null) {

						audioItem = this.currentPlaylist.getItem(position);
						if (audioItem != null) {

							String nowPlaying = getNowPlayingText(audioItem);
							if (nowPlaying.length() == 0)
								nowPlaying = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, this.currentTrack));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

						}
						else {

							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

						}

					}
					else {

						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					}
					if (intent != null)
						startActivity(intent);

				}
				break;

			// trackInfoItem must be set before showDialog(3), because onPrepareDialog for that id
			// starts the fetch from it.
			case 0x6: // Track info
				if (this.currentPlaylist != null) {
					audioItem = this.currentPlaylist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						this.trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Download, then play: the cache service receives a PendingIntent for an AudioService
			// PLAY intent that carries the index, player type, playlist id, manager prefix,
			// optional title and a PendingIntent that reloads the saved playlist file.
			case 11:
				if (this.currentPlaylist != null) {
					audioItem = this.currentPlaylist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent takes its own request code from
							// RequestCodes.next, so it is not merged with an earlier one built
							// from an equal intent.
							int progressIntentCode = RequestCodes.next();
							// Both are immutable, as Android 12 and later require a mutability
							// flag.
							int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
							Playlist playlist = this.currentPlaylist;
							String itemTitle = audioItem.title;
							// The PLAY intent targets AudioService directly, since it may fire
							// after this screen is gone.
							Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null,
								this, AudioService.class);
							playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
								Audio239178_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty())
								playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", itemTitle);
							// Lets the service reload Audio239178_playlist.json when it plays the
							// downloaded track.
							final Intent loadPlaylist = Audio239178_PlaylistManager.createLoadIntent(this,
								"Audio239178_playlist.json");
							int loadPlaylistIntentCode = RequestCodes.next();
							playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, loadPlaylistIntentCode, loadPlaylist, flags));
							// A null PendingIntent leads to the unable-to-start toast below.
							final PendingIntent progressIntent = PendingIntent.getService(this,
								progressIntentCode, playIntent, flags);
							if (progressIntent != null) {
								// Bound cache service: queue directly; otherwise send a DOWNLOAD
								// intent with AUTOPLAY and the same PendingIntent.
								if (this.audioCacheService != null) {
									this.audioCacheService.enqueueDownload(audioItem.source, false, true, progressIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
									downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", progressIntent);
									this.startService(downloadIntent);
								}
								eventName();
								String title = getString(R.string.Audio239178_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio239178");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			// Download only, through the bound service or a DOWNLOAD intent with AUTOPLAY false.
			case 12:
				if (this.currentPlaylist != null) {
					audioItem = this.currentPlaylist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(audioItem.source);
							}
							else {
								Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
								downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
								this.startService(downloadIntent);
							}
						}
					}
				}
				break;

			// Cancel needs the bound cache service; there is no intent fallback.
			case 13:
				if (this.currentPlaylist != null && this.audioCacheService != null) {
					audioItem = this.currentPlaylist.getItem(position);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.source);
					}
				}
				break;

			// Plays the row and logs a Play event.
			case 14:
				this.playTrack(position);

				eventName();
				String title = getString(R.string.Audio239178_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239178");

				break;

			case 15:
				this.playTrack(position);

				eventName();
				title = getString(R.string.Audio239178_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239178");

				break;

			// Pauses only when the row is the current track of the playlist the service holds;
			// start position and resume are reset first.
			case 16:
				if (this.audioService != null && this.currentPlaylist != null &&
					this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) &&
					this.currentPlaylist.isCurrentIndex(position)) {
					this.audioService.startPosition = 0;
					this.audioService.setResumePlayback(false);
					intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				break;

			case 17:
				if (this.audioService != null && this.currentPlaylist != null &&
					this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) &&
					this.currentPlaylist.isCurrentIndex(position)) {
					this.audioService.startPosition = 0;
					this.audioService.setResumePlayback(false);
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				break;

			// Rewinds a row: for the playing track it seeks to 0 and clears its stored cache
			// progress; for other rows it only clears stored progress, and only with a bound cache
			// service. Rows are redrawn when anything changed.
			case 18:
				if (this.audioService != null && this.currentPlaylist != null) {
					boolean changed = false;
					if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) &&
						this.currentPlaylist.isCurrentIndex(position)) {
						this.audioService.startPosition = 0;
						this.audioService.setResumePlayback(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null)
							this.audioCacheService.setProgress(this.currentPlaylist.getSource(position), 0);
						changed = true;
					}
					else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.currentPlaylist.getSource(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter a = this.recycler.getAdapter();
						if (a != null)
							a.notifyDataSetChanged();
					}
				}
				break;

			// Deletes the download through the bound service or a DELETE intent.
			case 19:
				if (this.currentPlaylist != null) {
					audioItem = this.currentPlaylist.getItem(position);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteDownload(audioItem.source);
						}
						else {
							Intent deleteIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
							this.startService(deleteIntent);
						}
					}
				}
				break;

			default:
				handled = false;
				break;

		}

		// Unknown groups set handled false and fall to the base class.
		return handled || super.onContextItemSelected(item);

	}

	/**
	 * Remember the chosen sound type (1 ringtone, 2 notification, 3 alarm) and row across the
	 * permission dialog, the system settings screen and recreation; -1 means nothing pending, and
	 * each ending path resets both.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Storage permission step of setting a sound. The permission request code is the type itself,
	 * so onRequestPermissionsResult maps the answer back. Example: type 2, track 5 with permission
	 * already granted calls setRingtone(5, TYPE_NOTIFICATION) and clears both pending fields.
	 */
	private void setSoundWithPermission(int type, int track) {

		pendingType = type;
		pendingIndex = track;

		// Without storage permission, a rationale dialog is shown first when the platform asks for
		// one; otherwise the request goes out directly.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// OK requests the permission using the stored pendingType as the code; the
				// negative button clears the pending request.
				DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio239178.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
							break;
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}

					}
				};
				DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						pendingType = -1;
						pendingIndex = -1;

					}
				};
				showPermissionDialog(this.getString(R.string.file_save_permission_request), handler, cancelHandler);

			}
			else {

				// The answer arrives in onRequestPermissionsResult with type as its request code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);

			}

		}
		else {

			// Maps types 1, 2 and 3 to the RingtoneManager constants.
			switch (type) {
			case 1:
					setRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
					setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
					setRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingType = -1;
			pendingIndex = -1;

		}

	}

	/**
	 * OK and cancel buttons share one listener, which tells them apart by the which argument;
	 * dismissing by back or outside touch goes to cancelHandler.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {

		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, handler)
		.setNegativeButton(android.R.string.cancel, handler)
		.setOnCancelListener(cancelHandler)
		.create()
		.show();

	}

	/**
	 * Request codes 1 to 3 are the sound types; a cancelled request gives empty result arrays,
	 * which count as denied. The pending request is cleared afterwards for every code, including
	 * those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {

		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		}

		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}

		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Clearing here ends the request whether it was granted or not.
		pendingType = -1;
		pendingIndex = -1;

	}

	/**
	 * Stores the request, then asks whether to open the system write-settings screen for this
	 * package; that screen returns with request code 50, which onActivityResult continues.
	 */
	private void requestWriteSettings(int type, int track) {

		pendingType = type;
		pendingIndex = track;

		DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {

					case DialogInterface.BUTTON_POSITIVE:
						// startActivityForResult makes the return from settings reach
						// onActivityResult.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingType = -1;
						pendingIndex = -1;
						break;

				}

			}
		};
		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

				pendingType = -1;
				pendingIndex = -1;

			}
		};
		showPermissionDialog(this.getString(R.string.write_settings_permission_request), handler, cancelHandler);

	}

	/**
	 * Before Android M the permission is granted at install, so the answer is true; from M on
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {

		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			canWriteSettings = Settings.System.canWrite(this);

		}

		return canWriteSettings;
	}

	/**
	 * Shows stream info: clears the pending task and item, then on the handler's thread removes
	 * the progress dialog, fills the fields from the metadata, resets scroll, shows dialog 2 and
	 * logs whether the URL differs from lastInvalidUrl.
	 */
	private void showTrackInfo(final AudioItem item,
		final StreamMetadata metadata) {

		this.trackInfoTask = null;

		this.trackInfoItem = null;

		if (handler != null) {

			// Posting moves the dialog work onto the handler's thread, as the fetch result may
			// arrive elsewhere.
			handler.post(new Runnable() {
				@Override
				public void run() {

					Audio239178.this.removeDialog(3);

					applyTrackInfo(item, metadata);

					Audio239178.this.trackInfoScrollY = 0;

					Audio239178.this.showingTrackInfo = true;
					showDialog(2);

					if (isNewTrackInfo(item.source)) {
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
					}
					else {
						Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
					}

				}
			});

		}

	}

	/**
	 * False for null or for the URL that last failed. Example: lastInvalidUrl "u" makes "u" false
	 * and any other non-null URL true.
	 */
	private boolean isNewTrackInfo(String url) {

		return url != null && !url.equals(this.lastInvalidUrl);

	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while fetching;
	 * managed dialogs are created once and reused until removeDialog, while onPrepareDialog runs
	 * on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		android.support.v7.app.AlertDialog.Builder builder = null;

		switch (id) {

			// trackInfoView points at this dialog's own inflated view, so refreshTrackInfoViews
			// fills the one on screen.
			case 2: {
				this.trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Audio239178.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Audio239178.this.showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;
			}
			// Cancelling the progress dialog cancels the fetch, forgets its item and removes the
			// dialog so the next show builds it again.
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Acts only while a task is set; a completed fetch has already cleared
				// trackInfoTask.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						if (Audio239178.this.trackInfoTask != null) {

							Audio239178.this.trackInfoTask.cancel(true);
							Audio239178.this.trackInfoTask = null;
							Audio239178.this.trackInfoItem = null;
							Audio239178.this.removeDialog(3);

						}

					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;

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
		if (this.trackInfoItem != null) {
			this.trackInfoItem.artist = trackInfoArtist;
			this.trackInfoItem.album = trackInfoAlbum;
			this.trackInfoItem.year = trackInfoYear;
		}
		// After this a later onSaveInstanceState no longer records a pending fetch.
		this.trackInfoTask = null;
		this.trackInfoItem = null;
	}

	/**
	 * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
	 * is refreshed this way each time it is prepared.
	 */
	void refreshTrackInfoViews() {

		if (this.showingTrackInfo && this.trackInfoView != null) {
			TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
					titleTextView.setText(this.trackInfoTitle);
				}
				else {
					titleTextView.setText(getString(R.string.track_has_no_title));
				}
			}
			// Artist, album, year, stream status and description each show heading, divider and
			// text only when their string is non-empty, and are removed from layout otherwise.
			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistTextView != null) {
					artistTextView.setText(this.trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistTextView != null)
					artistTextView.setVisibility(View.GONE);
			}
			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumTextView != null) {
					albumTextView.setText(this.trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumTextView != null)
					albumTextView.setVisibility(View.GONE);
			}
			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearTextView != null) {
					yearTextView.setText(this.trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearTextView != null)
					yearTextView.setVisibility(View.GONE);
			}
			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(this.trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastTextView != null)
					shoutcastTextView.setVisibility(View.GONE);
			}
			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionTextView != null) {
					descriptionTextView.setText(this.trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the new description text has been laid
					// out, when the restored offset can be reached.
					final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {

								scrollView.scrollTo(0, Audio239178.this.trackInfoScrollY);

							}
						});
					}
				}
			}
			else {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionTextView != null)
					descriptionTextView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Refreshes dialog 2's views each time it shows; for dialog 3 it starts the fetch for
	 * trackInfoItem, or posts an error when no item is pending.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		// Dialog 2 is reused, so its views are refilled here on every show.
		if (id == 2) {
			refreshTrackInfoViews();
		}
		else if (id == 3) {

			// For non-live items, metadata is read from an asset or a file source; live streams
			// use MetadataFetchTask unless the URL last failed.
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				if (!item.type.isLiveStream()) {
					this.trackInfoItem = item;
					AssetFileDescriptor afd;
					// Runs when the task reports; it clears the task and item, then on the
					// handler's thread fills the fields with the item title and blank tags,
					// replaced by the metadata's values when info is non-null, and shows dialog 2.
					MetadataCallback receiver = new MetadataCallback() {

						@Override
						public final void onMetadataLoaded(final TrackMetadata info) {

							Audio239178.this.trackInfoTask = null;

							Audio239178.this.trackInfoItem = null;

							if (Audio239178.this.handler != null) {

								Audio239178.this.handler.post(new Runnable() {
									@Override
									public void run() {

										Audio239178.this.removeDialog(3);

										Audio239178.this.trackInfoTitle = item.title;
										Audio239178.this.trackInfoAlbum = "";
										Audio239178.this.trackInfoArtist = "";
										Audio239178.this.trackInfoYear = "";
										if (info != null) {
											Audio239178.this.trackInfoTitle = info.title;
											Audio239178.this.trackInfoAlbum = info.album;
											Audio239178.this.trackInfoArtist = info.artist;
											Audio239178.this.trackInfoYear = info.year;
										}
										Audio239178.this.trackInfoShoutcast = "";
										Audio239178.this.trackInfoDescription = item.description;
										Audio239178.this.trackInfoScrollY = 0;

										Audio239178.this.showingTrackInfo = true;
										showDialog(2);

									}
								});

							}

						}

					};
					// Asset items are opened as an AssetFileDescriptor; the task keeps the
					// reference the activity can cancel.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(receiver);
						this.trackInfoTask = assetTask;
						try {
							String url = item.source;
							// Example: folder "audio" and source "a.mp3" open "audio/a.mp3"; a
							// null or empty folder opens the source as it is.
							String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
							if (folder != null && !"".equals(folder))
								url = folder + "/" + url;
							afd = getAssets().openFd(url);
							assetTask.execute(afd);
						}
						catch (IOException ex) {
							ex.printStackTrace();
							if (this.handler != null) {
								// A missing asset still shows a dialog, built from the item's
								// title and description.
								this.handler.post(new TrackInfoFallbackRunnable(this, item));
							}
						}
					}
					else {
						FileInfoTask fileTask = new FileInfoTask(receiver);
						this.trackInfoTask = fileTask;
						fileTask.execute(item.source);
					}
				}
				else {
					// A URL that failed last time skips the fetch and shows the item with empty
					// metadata, which leaves the stream status block blank.
					if (isNewTrackInfo(item.source)) {
						this.trackInfoItem = item;
						MetadataFetchTask.ResultListener receiver = new TrackInfoResultListener(this, item);
						MetadataFetchTask fetchTask = new MetadataFetchTask(receiver);
						this.trackInfoTask = fetchTask;
						fetchTask.execute(item.source);
					}
					else {
						// StreamMetadata.empty() makes applyTrackInfo use only the item's title
						// and description.
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
			}
			else {
				// No pending item: the progress dialog is removed and an error toast shown.
				if (this.handler != null) {

					this.handler.post(new TrackInfoErrorRunnable(this));

				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}

		}

	}

	/**
	 * Code 50 is the return from the write-settings screen; if access is now granted and a request
	 * is pending, it continues into the storage permission step, otherwise the request is dropped.
	 * The base class is always called afterwards.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 50) {

			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1)
					setSoundWithPermission(pendingType, pendingIndex);
			}
			else {
				pendingType = -1;
				pendingIndex = -1;
			}

		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * True when there is no TelephonyManager; false only when the phone type is PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

	}

	/**
	 * Checks that external storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream, and that a ringtone has telephony; then SetRingtoneService does the work
	 * and answers with a RINGTONE_SET or ERROR broadcast.
	 */
	private void setRingtone(int track, int type) {

		String state = Environment.getExternalStorageState();

		// Each failed check ends in a toast that names the sound type through getTypeName.
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			if (this.currentPlaylist != null) {
				AudioItem audioItem = (this.currentPlaylist.isValidIndex(track)) ?
					this.currentPlaylist.getItem(track) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
							this,
							this.getString(R.string.unable_to_set_live_stream,
								getTypeName(type)), Toast.LENGTH_LONG)
							.show();
						return;
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
						.show();
						return;
					}

					// The service gets the item, the playlist folder for resolving its source, and
					// the RingtoneManager type.
					final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
					serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
					serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(serviceIntent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}

		}
		else {

			Toast.makeText(
				this,
				this.getString(R.string.unable_to_set_no_external_storage,
					this.getTypeName(type)), Toast.LENGTH_LONG)
				.show();

		}

	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other; setRingtone receives only those three from the permission paths.
	 */
	private String getTypeName(int type) {

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);

	}

	/**
	 * Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; with showsUrl the URL
	 * follows after a space. Without a title only the URL is used, and a null item gives "". A
	 * non-empty result is formatted through listening_to.
	 */
	private String getNowPlayingText(AudioItem item) {

		String playing = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {

				playing = title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					playing += " (";
					if (hasArtist) {
						playing += artist;
						if (hasAlbum) {
							playing += ", " + album;
						}
						if (hasYear) {
							playing += ", " + year;
						}
					}
					else if (hasAlbum) {
						playing += album;
						if (hasYear) {
							playing += ", " + year;
						}
					}
					else if (hasYear) {
						playing += year;
					}
					playing += ")";
				}

				if (item.isUrl()) {
					if (playing.length() > 0) {
						playing += " ";
					}
					playing += item.source;
				}

			}
			else if (item.source != null && item.source.length() > 0) {
				playing = item.source;
			}
		}

		// Only non-empty text is wrapped, so callers test length() == 0 to decide whether to use
		// their own fallback.
		if (playing.length() > 0)
			playing = getString(R.string.listening_to, playing);

		return playing;

	}

	/**
	 * Routes control button clicks; each service action is a start-service intent to the bound
	 * service's class, and nothing is sent while the service is unbound.
	 */
	@Override
	public void onClick(View view) {

		if (view == null)
			return;

		int id = view.getId();
		// Play hands the playlist to the service and starts at its current index, or 0 without a
		// playlist, with start position reset.
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.currentPlaylist);
				this.audioService.startPosition = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
					(this.currentPlaylist != null) ? this.currentPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				startService(intent);

				eventName();
				getString(R.string.Audio239178_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239178");
			}
		}
		else if (id == R.id.pause) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// When the service plays this playlist, previous and next go to the service; otherwise
			// the index moves on the playlist alone and rows are redrawn without starting
			// playback.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			}
			else if (this.currentPlaylist != null) {
				this.currentPlaylist.previous();
				RecyclerView.Adapter adapter = this.recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			}
			else if (this.currentPlaylist != null) {
				this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, each with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// Example: ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs message.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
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
		}

	}

	/**
	 * Expands the refresh item's action view and clears the deferred flag; before the menu exists
	 * it only sets the flag.
	 */
	private void startRefreshAnimation() {

		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressWhenReady = false;
			return;
		}
		// The menu is not ready yet; start once the refresh item exists.
		this.startProgressWhenReady = true;

	}

	/**
	 * Collapses the refresh item if present and clears the deferred flag, so onCreateOptionsMenu
	 * does not start it later.
	 */
	private void stopRefreshAnimation() {

		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressWhenReady = false;

	}

	/**
	 * Playback service connection. On connect it stores the service, redraws the controls, starts
	 * the blink when this playlist is paused, reconciles playlists, runs any pending auto-play and
	 * redraws the mode indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {

			// serviceReference.get() can give null, so the steps below test audioService before
			// use.
			Audio239178.this.audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();

			Audio239178.this.serviceBound = true;
			updatePlaybackUi();

			if (Audio239178.this.audioService != null && Audio239178.this.isCurrentPlaylistPlaying() &&
				Audio239178.this.audioService.getPlayerState() == AudioService.PlaybackState.Paused) {

				if (Audio239178.this.blinkTimer != null)
					Audio239178.this.blinkTimer.start();

			}

			// A service with no playlist or an empty one takes currentPlaylist; one holding the
			// same playlist is adopted, so activity, adapter and service share one object.
			if (Audio239178.this.currentPlaylist != null && Audio239178.this.audioService != null) {

				final Playlist playlist = Audio239178.this.audioService.getPlaylist();
				// Start position and resume are reset in both branches so the next play starts
				// from the beginning.
				if (playlist == null || playlist.size() == 0) {
					Audio239178.this.audioService.setPlaylist(Audio239178.this.currentPlaylist);
					Audio239178.this.audioService.startPosition = 0;
					Audio239178.this.audioService.setResumePlayback(false);
				}
				else if (Audio239178.this.currentPlaylist.isSamePlaylist(playlist)) {

					// Adopt the Playlist singleton from the service.
					Audio239178.this.currentPlaylist = playlist;

					Audio239178.this.audioService.startPosition = 0;
					Audio239178.this.audioService.setResumePlayback(false);
					PlaylistAdapter adapter = (PlaylistAdapter)Audio239178.this.recycler.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlist);

				}

				// Auto-play applies only if the service is stopped, or paused on another playlist;
				// the request is dropped either way.
				if (Audio239178.this.autoPlayTrack >= 0) {
					if (Audio239178.this.audioService.isStopped() || (Audio239178.this.audioService.isPaused() &&
						!Audio239178.this.currentPlaylist.isSamePlaylist(Audio239178.this.audioService.getPlaylist())))
						Audio239178.this.playTrack(Audio239178.this.autoPlayTrack);
					Audio239178.this.autoPlayTrack = -1;
					Audio239178.this.autoPlayFirst = false;
				}
				else if (Audio239178.this.autoPlayFirst) {
					Audio239178.this.playTrack(0);
					Audio239178.this.autoPlayFirst = false;
				}

			}

			Audio239178.this.updateShuffleIndicator(getShuffleMode());
			Audio239178.this.updateRepeatIndicator(getRepeatMode());

		}

		// Only serviceBound is cleared; audioService keeps its last value.
		@Override
		public final void onServiceDisconnected(ComponentName className) {

			Audio239178.this.serviceBound = false;

		}

	};

	/**
	 * Cache service connection: on connect it stores the service, marks it bound, selects
	 * audio_cache.dat as the current file and calls mergeAndDeleteCache with this screen's own
	 * cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {

			Audio239178.this.audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();

			Audio239178.this.cacheBound = true;

			// The file must be set before the merge, which reads into it.
			Audio239178.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Audio239178.this.audioCacheService.mergeAndDeleteCache("Audio239178_cache.dat");

		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {

			Audio239178.this.cacheBound = false;
			Audio239178.this.trackInfoLoader = null;

		}

	};

	/**
	 * Updates seek bar and elapsed time from the service once per second while it plays,
	 * rescheduling itself on the seek bar; once playback stops it does not post again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			if (Audio239178.this.audioService != null && Audio239178.this.seekBar != null) {

				int position = Audio239178.this.audioService.getCurrentPosition();
				// -1 means no position; the bar is given -1, which it clamps to its minimum, and
				// the time shows "0:00".
				if (position != -1) {
					Audio239178.this.seekBar.setProgress(position);
					Audio239178.this.setCurrentTime(TimeFormatter.format(position));
				}
				else {
					Audio239178.this.seekBar.setProgress(position);
					Audio239178.this.setCurrentTime("0:00");
				}

				// Rescheduling only while playing ends the loop on pause or stop.
				if (Audio239178.this.audioService.isPlaying()) {
					Audio239178.this.seekBar.postDelayed(Audio239178.this.progressUpdater, 1000L);
				}

			}

		}

	};

	/**
	 * Redraws the playback area from the service. For this playlist it sets range, position, times
	 * and title and installs the seek listener; otherwise it shows the disabled no-track state and
	 * redraws rows.
	 */
	private void updatePlaybackUi() {

		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && isCurrentPlaylistPlaying()) {

				this.seekBar.setEnabled(true);

				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());

					// The title is replaced only when no title view is cached or the status is
					// null or no_track, so a message already shown is kept.
					if (this.titleView == null || this.statusText == null ||
						this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}

					final int position = this.audioService.getCurrentPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					final int duration = this.audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}

					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}

				// Seeks only on user drags and only when the service plays this playlist; the time
				// label follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						if (fromUser && Audio239178.this.audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								Audio239178.this.audioService.seekTo(progress);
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

				setPlayPauseVisible(this.audioService.isPlaying());

			}
			else {
				// Not this playlist: disables the bar, zeroes the times and shows no_track.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlink();

				RecyclerView.Adapter adapter = this.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Asks the manager to load Audio239178_playlist.json, passing maxAge in milliseconds. The
	 * answer comes as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
	 * instead.
	 */
	private void loadPlaylist(long maxAge) {

		Intent loadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239178.PlaylistManager.action.LOAD",
			null, this, Audio239178_PlaylistManager.class);
		loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
			"Audio239178_playlist.json");
		loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(loadIntent);

	}

	/**
	 * Saves currentPlaylist to Audio239178_playlist.json through the manager.
	 */
	private void savePlaylist() {

		Intent saveIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239178.PlaylistManager.action.SAVE",
			null, this, Audio239178_PlaylistManager.class);
		saveIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
			"Audio239178_playlist.json");
		// The playlist is put in the manager's static slot before startService, since the service
		// reads it from there.
		Audio239178_PlaylistManager.setLoadedPlaylist(this.currentPlaylist);
		this.startService(saveIntent);

	}

	/**
	 * Shows pause and hides play only when visible is true and the service plays this playlist.
	 * Example: visible true while the service plays another playlist shows the play button.
	 */
	private void setPlayPauseVisible(boolean visible) {

		final boolean playing = visible && isCurrentPlaylistPlaying();

		if (this.playButton == null) {

			this.playButton = (ImageButton)findViewById(R.id.play);

		}

		if (this.playButton != null) {

			if (playing) {

				this.playButton.setVisibility(View.GONE);

			}
			else {

				this.playButton.setVisibility(View.VISIBLE);

			}

		}

		if (this.pauseButton == null) {

			this.pauseButton = (ImageButton)findViewById(R.id.pause);

		}

		if (this.pauseButton != null) {

			if (playing) {

				this.pauseButton.setVisibility(View.VISIBLE);

			}
			else {

				this.pauseButton.setVisibility(View.GONE);

			}

		}

	}

	/**
	 * Shows non-empty messages on one reused short toast.
	 */
	private void showToast(String message) {

		if (message != null && message.length() > 0) {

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
	 * SHUFFLE tints the button with the accent colour; SEQUENTIAL and others reset the icon and
	 * use the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}

	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the accent
	 * colour, OFF with the inactive colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}

	}

	/**
	 * Same lazy lookup as setCurrentTime; onStop does not clear either cached time view.
	 */
	private void setTotalTime(String text) {

		if (this.totalTimeView == null) {

			this.totalTimeView = (TextView) findViewById(R.id.time_total);

		}

		if (this.totalTimeView != null) {

			this.totalTimeView.setText(text);

		}

	}

	private void setCurrentTime(String text) {

		if (this.currentTimeView == null) {

			this.currentTimeView = (TextView) findViewById(R.id.time_current);

		}

		if (this.currentTimeView != null) {

			this.currentTimeView.setText(text);

		}

	}

	/**
	 * Stores the text in statusText before touching the view, so it is saved and compared even
	 * when the view is missing.
	 */
	private void setTrackTitle(final String title) {

		this.statusText = title;

		if (this.titleView == null) {

			this.titleView = (TextView)findViewById(R.id.track_title);

		}

		if (this.titleView != null) {
			this.titleView.setText(title);
		}

	}

	/**
	 * Stops the blink and leaves the current time visible. It needs a cached currentTimeView,
	 * which setCurrentTime sets.
	 */
	private void startBlink() {

		if (this.blinkTimer != null) {

			if (this.currentTimeView != null) {

				this.blinkTimer.stop();

				this.currentTimeView.setVisibility(View.VISIBLE);

			}

		}

	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file; it touches the
	 * file system, and CacheSyncTask calls it from its background work.
	 */
	private boolean cachedFileExists(String fileName) {

		return this.audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File(fileName).exists();

	}

	/**
	 * Fills the dialog fields for a stream. With metadata, a non-empty song title goes two line
	 * separators below the item title, and the status block holds five lines: online or offline by
	 * streamStatus, current and unique listeners, peak, max and bitrate. Tags are blanked and the
	 * description comes from the item.
	 */
	private void applyTrackInfo(AudioItem item, StreamMetadata metadata) {

		// Compared by reference with StreamMetadata.empty(); any other non-null object counts as
		// real metadata.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
			}
			else {
				this.trackInfoTitle = item.title;
			}
			// streamStatus 0 reads as offline and any other value as online.
			this.trackInfoShoutcast = new StringBuilder()
				.append(getString(metadata.streamStatus != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners)).append(separator)
				.append(getString(R.string.metadata_peak_listeners,
					metadata.peakListeners)).append(separator)
				.append(getString(R.string.metadata_max_listeners,
					metadata.maxListeners)).append(separator)
				.append(getString(R.string.metadata_bitrate,
					metadata.bitrate)).toString();
		}
		else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;

	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track.
	private void adoptPlaylist(Playlist playlist) {

		// Runs before the playlist is handed to the service, so a service on another playlist
		// returns before setPlaylist is reached.
		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// The caller has already set currentPlaylist to the new playlist, so this tests
				// the service's playlist against the new one.
				if (!servicePlaylist.isIdenticalTo(this.currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// Keeps the service's index when it still points at the service's current
					// item; otherwise the item is located in the new list by identity, then by
					// source. Example: current item moved from index 4 to 6 gives 6.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfSource(currentItem.source);
							}
						}
						else {
							index = -1;
						}
					}
					// An index not found stays -1 and leaves the new playlist's index unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's player state, so rows show the right state.
				playlist.playerState = this.audioService.getPlayerState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.startPosition = 0;
		}

	}

	/**
	 * Flips on each blink tick, alternating the elapsed time between shown and hidden.
	 */
	private boolean blinkOn = false;

	/**
	 * Each tick toggles the elapsed-time view; it runs while playback is paused, is stopped by
	 * startBlink and onDestroy, and does nothing before the time view is cached.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {

			if (Audio239178.this.currentTimeView != null) {

				if (Audio239178.this.blinkOn)
					Audio239178.this.currentTimeView.setVisibility(View.VISIBLE);
				else
					Audio239178.this.currentTimeView.setVisibility(View.INVISIBLE);

				Audio239178.this.blinkOn = ! Audio239178.this.blinkOn;

			}

		}

	});

	/**
	 * Empty override, so the base class's version does not run.
	 */
	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the activity is
	 * started.
	 */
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
	 * Handles manager broadcasts. LOADED and EXPANDED install the manager's playlist with the
	 * stored modes and pass it to the service; LOADED also saves it and redraws the controls,
	 * EXPANDED stops the spinner, NOT_LOADED falls back to expanding, and ERROR stops the spinner
	 * for expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			boolean loaded = "com.dalvitix.dev18.hebrewaudiobible.Audio239178.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action);
			boolean updateService = true;
			if (loaded) {
				// Checked before currentPlaylist is replaced, so the comparison is against the
				// playlist shown before the load. Without a service, or with a service on another
				// playlist, the service is not updated.
				if (Audio239178.this.audioService == null ||
					Audio239178.this.audioService.getPlaylist() != null &&
					!Audio239178.this.audioService.getPlaylist().isSamePlaylist(Audio239178.this.currentPlaylist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Audio239178.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio239178.this.getShuffleMode();
				// The manager's static slot holds the result; a null there leaves the current list
				// unchanged.
				Playlist playlist = Audio239178_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					Audio239178.this.currentPlaylist = playlist;
					Audio239178.this.currentPlaylist.repeatMode = repeatMode;
					Audio239178.this.currentPlaylist.shuffleMode = shuffleMode;
					Audio239178.this.adoptPlaylist(Audio239178.this.currentPlaylist);
					Audio239178.this.refreshAdapter();
					Audio239178.this.updateShuffleIndicator(Audio239178.this.getShuffleMode());
					Audio239178.this.updateRepeatIndicator(Audio239178.this.getRepeatMode());
					Audio239178.this.savePlaylist();
					if (updateService) {
						Audio239178.this.audioService.setPlaylist(Audio239178.this.currentPlaylist);
						Audio239178.this.audioService.startPosition = 0;
					}
					Audio239178.this.updatePlaybackUi();
					if (Audio239178.this.audioService != null && Audio239178.this.isCurrentPlaylistPlaying() &&
						Audio239178.this.audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
						if (Audio239178.this.blinkTimer != null)
							Audio239178.this.blinkTimer.start();
					}
				}
				return;
			}
			// A failed load, such as a missing file, goes on to a full expansion.
			if ("com.dalvitix.dev18.hebrewaudiobible.Audio239178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				Audio239178.this.expandPlaylist();
				return;
			}
			// Same as LOADED without the save and playback redraw; the spinner stops even when no
			// playlist came back.
			if ("com.dalvitix.dev18.hebrewaudiobible.Audio239178.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				if (Audio239178.this.audioService == null ||
					Audio239178.this.audioService.getPlaylist() != null &&
					!Audio239178.this.audioService.getPlaylist().isSamePlaylist(Audio239178.this.currentPlaylist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Audio239178.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio239178.this.getShuffleMode();
				Playlist playlist = Audio239178_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					Audio239178.this.currentPlaylist = playlist;
					Audio239178.this.currentPlaylist.repeatMode = repeatMode;
					Audio239178.this.currentPlaylist.shuffleMode = shuffleMode;
					Audio239178.this.adoptPlaylist(Audio239178.this.currentPlaylist);
					Audio239178.this.refreshAdapter();
					Audio239178.this.updateShuffleIndicator(Audio239178.this.getShuffleMode());
					Audio239178.this.updateRepeatIndicator(Audio239178.this.getRepeatMode());
					if (updateService) {
						Audio239178.this.audioService.setPlaylist(Audio239178.this.currentPlaylist);
						Audio239178.this.audioService.startPosition = 0;
					}
				}
				Audio239178.this.stopRefreshAnimation();
				return;
			}
			// Only ERROR broadcasts reach the status switch; PLAYLIST_SAVED falls through with no
			// effect. valueOf throws for an unknown status name.
			if (!"com.dalvitix.dev18.hebrewaudiobible.Audio239178.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
				"com.dalvitix.dev18.hebrewaudiobible.Audio239178.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							Audio239178.this.stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}

		}

	}

	/**
	 * Any of the four cache broadcasts redraws every row, since rows show each track's cache
	 * state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (recycler != null && recycler.getAdapter() != null)
				recycler.getAdapter().notifyDataSetChanged();

		}

	}

	/**
	 * Applies playback broadcasts to the controls, but only while the service plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Broadcasts about another playlist are ignored, so they do not overwrite this
			// screen's controls.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
				intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Preparing:
						if (Audio239178.this.audioService != null)
							Audio239178.this.setTrackTitle(Audio239178.this.audioService.getNowPlayingText());
						Audio239178.this.setPlayPauseVisible(true);
						Audio239178.this.startBlink();
						if (Audio239178.this.seekBar != null)
							Audio239178.this.seekBar.setProgress(0);
						Audio239178.this.setCurrentTime("0:00");
						break;
					// Stopped blanks the title unless it already shows no_track, and finds the
					// seek bar again if onStop cleared it.
					case Stopped:
						if (Audio239178.this.seekBar == null)
							Audio239178.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (Audio239178.this.seekBar != null)
							Audio239178.this.seekBar.setProgress(0);
						Audio239178.this.setCurrentTime("0:00");
						Audio239178.this.setPlayPauseVisible(false);
						Audio239178.this.startBlink();
						if (Audio239178.this.statusText != null &&
							!Audio239178.this.statusText.equals(getString(R.string.no_track))) {
							Audio239178.this.setTrackTitle("");
						}
						break;
					case Playing:
						Audio239178.this.updatePlaybackUi();
						Audio239178.this.setPlayPauseVisible(true);
						Audio239178.this.startBlink();
						break;
					case Paused:
						Audio239178.this.setPlayPauseVisible(false);
						if (Audio239178.this.blinkTimer != null)
							Audio239178.this.blinkTimer.start();
						break;
					default:
						break;
				}
				// Every state change redraws the rows.
				RecyclerView.Adapter adapter = Audio239178.this.recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio239178.this.seekBar != null) {
					int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
					Audio239178.this.seekBar.setProgress(position);
					Audio239178.this.setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows no_track; a new text arriving while stopped blanks a real
				// title instead of showing it.
				String title = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else {
					// Example: service Stopped and statusText "Song" turn any incoming text into
					// "".
					if (Audio239178.this.audioService != null &&
						Audio239178.this.audioService.getPlayerState() == AudioService.PlaybackState.Stopped &&
						Audio239178.this.statusText != null &&
						!Audio239178.this.statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				Audio239178.this.setTrackTitle(title);
			}
			else if (!"com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action) &&
				"com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
				if (message != null) {
					Audio239178.this.setTrackTitle(message);
				}
			}

		}

	}

	// Brings the cache state of every playlist item in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute; doInBackground and onPostExecute use it without a null
		 * check.
		 */
		Audio239178 activity;

		/**
		 * Redraws rows only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {

			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}

		/**
		 * Returns whether any cache entry changed. With a playback service it also marks the
		 * current item STREAMING, PLAYING or PAUSED and stops stale PLAYING or STREAMING entries;
		 * without one it only reconciles saved flags with files on disk.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {

			Playlist playlist = activity.currentPlaylist;
			boolean changed = false;
			// Nothing is checked without a playlist and a bound cache service.
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageReady = CacheSettings.isEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					changed = false;
					// The loop tests isCancelled before each item, so cancel(true) from onStop
					// stops it early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.source;
							boolean isCurrent = audioItem.isSameItem(currentItem);
							if (activity.audioCacheService.isLoaded(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.saved) {
									// Example: an entry marked saved whose file is gone, or whose
									// storage is not ready, is marked unsaved.
									if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setSaved(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry becomes saved when its file exists and
									// READY otherwise.
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setSaved(url, true);
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.READY);
									}
									changed = true;
								}
								// The state read before any change above decides auto-download and
								// stopping; QUEUED items start downloading only when auto-download
								// is enabled.
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.source);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!playingThisPlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// A current item that is neither playing nor paused is skipped without
							// marking a change.
							if (playingThisPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else {
					// Without a playback service only saved flags and DOWNLOADED entries are
					// reconciled; entries needing no change are skipped.
					int count = activity.currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.source;
							if (activity.audioCacheService.isLoaded(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.saved) {
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setSaved(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setSaved(url, true);
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.READY);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.currentPlaylist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);

		}

		@Override
		protected final void onCancelled() {

		}

	}

	/**
	 * Removes the progress dialog and shows the unable-to-get-info toast.
	 */
	final class TrackInfoErrorRunnable implements Runnable
	{
		TrackInfoErrorRunnable(Audio239178 owner)
		{
			this.owner = owner;
		}
		final Audio239178 owner;

		@Override public final void run()
		{
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Used when an asset cannot be opened: it shows the dialog with the item's title and
	 * description and blank tags, and logs the failure.
	 */
	static final class TrackInfoFallbackRunnable implements Runnable
	{
		TrackInfoFallbackRunnable(Audio239178 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}
		final Audio239178 owner;
		final AudioItem item;

		/**
		 * Order: remove the progress dialog, blank and redraw the fields, fill title and
		 * description, then applyTrackInfo writes the blank tags onto the pending item and ends
		 * the fetch before dialog 2 is shown.
		 */
		@Override public final void run()
		{
			owner.removeDialog(3);
			owner.clearTrackInfo();
			owner.refreshTrackInfoViews();

			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.applyTrackInfo();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
			Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/**
	 * Result listener for live-stream metadata.
	 */
	static final class TrackInfoResultListener implements MetadataFetchTask.ResultListener
	{
		TrackInfoResultListener(Audio239178 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}
		final Audio239178 owner;
		final AudioItem item;

		/**
		 * Success hands the metadata to showTrackInfo, which moves the dialog work onto the
		 * handler.
		 */
		@Override public final void onSuccess(StreamMetadata metadata) { owner.showTrackInfo(item, metadata); }
		/**
		 * Only codes -3 and -1 store their URL; any other error code is dropped without effect.
		 */
		@Override public final void onError(String url, int errorCode)
		{
			// Keep the URL only for error codes -3 and -1
			if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
				owner.lastInvalidUrl = url;
		}
	}
}
