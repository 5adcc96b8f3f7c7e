/*
 * Runs a playlist screen: a RecyclerView of tracks with play, pause, seek, shuffle and repeat
 * controls that drive a bound AudioService, while a playlist manager service loads, expands and
 * saves the list and AudioCacheService downloads tracks. onCreate builds the playlist from
 * resource arrays or asks the manager for it. onStart binds both services and registers four local
 * broadcast receivers; onStop saves the list, unbinds and unregisters them. Loaded or expanded
 * playlists arrive as broadcasts and replace the playlist field, which is then reconciled with the
 * service's copy so the playing track stays selected. Shuffle and repeat modes persist in a named
 * preferences file, and the list position in this activity's own preferences. Setting a ringtone
 * walks a chain of write-settings screen, storage permission and SetRingtoneService, while track
 * details come from a progress dialog whose background fetch fills an info dialog.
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
import android.text.format.DateUtils;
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
 * Receives clicks from the transport buttons through onClick. As the adapter's ContextMenuListener
 * and ItemClickListener, it builds row context menus and plays a tapped row through
 * onTrackSelected.
 */
public class Audio239171 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean debugFlag = true;

	/**
	 * Static, so one ActivityState is shared by every instance of this screen and outlives any
	 * single instance; checkActivityState passes it this activity and the tag "none".
	 */
	private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

	@Override
	protected final boolean checkActivityState()
	{
		return activityState.check(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		// The class names come from the R.array.activity_000_classes resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio239171_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		// The audio_main layout must supply the recycler, the music_controls stub and the ad
		// container that onCreate looks up; recyclerView is used there without a null check.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Track number passed to NowPlayingFormatter.getTitle when share text cannot be built from a
	 * playlist item; starts at -1.
	 */
	int selectedTrack = -1;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. It is null before
	 * binding, so most callers check it first.
	 */
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; together with
	 * bindRequested it decides whether onStop must unbind.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and set false again in onPause.
	 */
	private boolean configChangeRetained;
	/**
	 * A CacheSyncTask run, cancelled and dropped in onStop so that its item loop stops early.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Local broadcast manager, fetched first in onCreate. Every receiver here registers and
	 * unregisters through it, so only in-process broadcasts arrive.
	 */
	private LocalBroadcastManager bm;
	/**
	 * Cache service reference from the cache binding. Several context menu actions fall back to
	 * startService intents when it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Holds bindService's return value for the cache service, so a failed bind is never unbound in
	 * onStop.
	 */
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Kept only when applyColors receives a value other than 0xffffffff.
	 */
	private int controlsBackgroundColor;
	/**
	 * Last text passed to setTrackTitle, stored even when the title view is missing. It is saved
	 * in instance state and compared against R.string.no_track to decide whether a title may be
	 * replaced.
	 */
	private String statusText;

	private TrackInfoLoader serviceHelper;

	/**
	 * Lowercases "Audio" and appends the suffix, so it returns "audio_event".
	 */
	private static String getEventName()
	{
		String eventName = "Audio";
		return eventName.toLowerCase() + "_event";
	}

	/**
	 * The list this screen shows and hands to AudioService. It is replaced by the service's own
	 * instance when both describe the same playlist, and by the manager's list after a load or an
	 * expansion.
	 */
	private Playlist playlist;
	/**
	 * True when Playlist.isExpandable reports that the track arrays need the manager's expansion.
	 * In that case onStop saves the list, onRestart reloads or re-expands it, and the refresh menu
	 * item is offered.
	 */
	private boolean playlistExpandable;
	/**
	 * Ringtone request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 for none.
	 * It also serves as the permission request code.
	 */
	private int pendingRequestType = -1;
	/**
	 * Playlist index paired with pendingRequestType, -1 for none. Both are saved in instance state
	 * so the request survives a trip to the system settings screen and a recreation.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Scroll offset of the info dialog's ScrollView, taken in onSaveInstanceState and reapplied by
	 * refreshTrackInfoViews.
	 */
	int trackInfoScrollY;
	/**
	 * These strings hold the text shown in info dialog 2. showTrackInfo and clearTrackInfo fill
	 * them, and an empty or null value hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is set before showDialog(3) and cleared once the
	 * result is shown, applied or cancelled. A non-null value at save time makes the next onCreate
	 * reload the list with max age 0.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Background fetch for the info dialog, cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile, so a write from any thread is visible on the main thread. isNewBadPage compares a
	 * track source against it, and instance state carries it under the key "LastBad7Html".
	 */
	volatile String lastBadPageUrl;

	/**
	 * Views are looked up lazily and cached; onStop drops trackTitleView and seekBar so that the
	 * next start finds them again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set before bindService, so a second onStart or playTrack does not bind again before the
	 * connection callback arrives, and so that onStop still unbinds a bind that has not yet
	 * connected.
	 */
	private boolean bindRequested = false;
	/**
	 * One Toast reused by showToast, so a new message replaces the visible one rather than queuing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Tints for the controls. applyThemeColors replaces both, and updateShuffleIcon and
	 * updateRepeatIcon choose between them to show a mode as on or off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Refresh action item kept from onCreateOptionsMenu; null before the menu is built or when the
	 * item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps its refresh item; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a setRefreshing call made before refreshMenuItem existed, so onCreateOptionsMenu can
	 * start the progress once the item is there.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Switches for the context menu's ringtone, notification and alarm entries. With all three
	 * false, groups 1 to 3 are never added and their handlers skip their work.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	/**
	 * shareMenuEnabled gates the row context menu's share entry; shareOptionEnabled below gates
	 * the options menu's share action.
	 */
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * True while info dialog 2 is meant to be visible; cleared by its OK button or by cancelling
	 * it, and saved across recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Flip-flop read by blinkTimer's runnable to alternate the current-time view between visible
	 * and invisible.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * runnables posted to it run on that thread; fetch results reach the views through it.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
	 * refreshPlaylistView or onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Display rotation read in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Request to start playing from track 0 once both the playlist and the service are ready;
	 * honoured by refreshPlaylistView and onServiceConnected.
	 */
	private boolean startPlaybackPending;

	/**
	 * Sets up the controls and the list and restores saved state. It then obtains the playlist in
	 * one of three ways: a local build from resource arrays, a load request to the manager, or the
	 * manager's in-memory list when the manager is already active.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Taken first because onStart and the playlist paths register receivers through it.
		bm = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio239171_activity_title);

		// The controls live behind a ViewStub; inflating it replaces the stub with the
		// music_controls layout.
		ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the inflated root has in its own layout; applyColors later looks
			// up R.id.music_controls as a LinearLayout.
			controlStub.setInflatedId(View.NO_ID);
			View container = controlStub.inflate();
			if (container == null)
			{
				controlStub.setVisibility(View.GONE);
			}
		}

		// Each button is optional, and a missing view is skipped. Play and pause are cached in
		// fields because setPlayPauseVisible toggles them.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) prev.setOnClickListener(this);
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) next.setOnClickListener(this);
		ImageButton stop = (ImageButton)findViewById(R.id.stop);
		if (stop != null) stop.setOnClickListener(this);
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip relaying out itself when only row content changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when an info fetch was in progress at save time, which forces a fresh
		// playlist load below.
		boolean trackInfoCleared = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys here must match those written in onSaveInstanceState; a missing key gives null,
			// false or the stated default.
			lastBadPageUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
			{
				trackInfoCleared = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the last title back on screen at once, before any service connection.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			// The -1 default keeps a pending request absent when no value was saved.
			pendingRequestType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
		}

		Intent intent = getIntent();
		// Intent extras are read only on first creation, so a rotation does not autoplay the track
		// again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;
		// Three paths: manager inactive and list expandable, load through the manager; manager
		// inactive otherwise, build locally; manager active, reuse its list.
		if (!Audio239171_PlaylistManager.isActive(this))
		{
			// Expandability is judged from the track type and file arrays and remembered for
			// onStop, onRestart and the options menu.
			boolean expandable = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio239171_track_types,
					R.array.Audio239171_track_files);
			if (expandable)
			{
				needRefreshAction = true;

				// A cached list up to one day old is accepted by default.
				long maxAge = DateUtils.DAY_IN_MILLIS;

				// Set max age for the list of subitems to 0 if track info is/was displayed, otherwise set it to the default value.
				if (showingTrackInfo || trackInfoCleared)
				{
					maxAge = 0;
				}

				// Asks the manager to load; the answer comes back as PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
				loadPlaylist(maxAge);
			}
			else
			{
				// Non-expandable lists are built synchronously from the four resource arrays, so
				// the view can be filled at once.
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				// The same id is set in expandPlaylist, so both builds name the same playlist.
				expander.id = "Audio239171/playlist_351664_214224_239171";
				expander = expander.addTracks(this,
					R.array.Audio239171_track_files,
					R.array.Audio239171_track_titles,
					R.array.Audio239171_track_descriptions,
					R.array.Audio239171_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				// The modes come from saved preferences, so a new list starts in the user's last
				// shuffle and repeat choice.
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// On recreation the saved flags are kept, so these values are computed only on a first
			// start.
			if (savedInstanceState == null)
			{
				boolean expandable =
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio239171_track_types,
					R.array.Audio239171_track_files);
				needRefreshAction = expandable;
			}
			// The manager's list may still be null while it loads; the view is filled only when
			// there is one.
			playlist = Audio239171_PlaylistManager.getPlaylist();
			if (playlist != null)
			{
				refreshPlaylistView();
			}

			// Is the playlist service busy?
			if (Audio239171_PlaylistManager.isLoadingOrExpanding(this))
			{
				// Shows the refresh progress while the manager is still loading or expanding.
				setRefreshing();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 is 0xffffffff as an int, so this takes the theme-colour branch of applyThemeColors.
		applyThemeColors(-1);
	}

	/**
	 * Tints the control views. 0xffffffff (-1) asks for the toolbar theme's active colour, and any
	 * other value is used as the active colour itself. The inactive colour is derived from the
	 * theme and the active colour, and equals the active colour when no toolbar theme is set.
	 */
	private void applyThemeColors(int controlsTextColor)
	{
		if (controlsTextColor == 0xffffffff)
		{
			int colorsId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (colorsId != 0)
			{
				// If the theme has no toolbar_theme, activeColor keeps its previous value,
				// initially 0xdfffffff.
				activeColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, colorsId));
			}
		}
		else
		{
			activeColor = controlsTextColor;
		}
		inactiveColor = activeColor;
		int colorsId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (colorsId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, colorsId), activeColor);
		}

		// Play, pause, prev, next, title and both times take the active colour; the shuffle and
		// repeat indicators start inactive until their update methods run.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(activeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(activeColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(activeColor);
		}
	}

	@Override
	protected final void applyColors(int controlsBackgroundColor, int controlsTextColor)
	{
		// 0xffffffff means the background is left alone; any other colour is stored and painted on
		// the controls bar.
		if (controlsBackgroundColor != 0xffffffff)
		{
			this.controlsBackgroundColor = controlsBackgroundColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(this.controlsBackgroundColor);
			}
		}

		// The text colour is passed on, so -1 here again selects the theme colour.
		applyThemeColors(controlsTextColor);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Refreshed on each start from the podcast preferences.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor a bind is pending. BIND_AUTO_CREATE creates the
		// service for the binding; playTrack later starts it so it keeps running without this
		// screen.
		if (!audioServiceBound && !bindRequested)
		{
			bindRequested = true;
			Intent startIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
			// Player type 0 is sent with the start action.
			startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are null after onStop, so each start registers fresh ones; the null test keeps
		// a repeated onStart from registering twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter playerFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				// AudioServiceReceiver then acts on state, text, position and error broadcasts,
				// but only for this screen's playlist.
				bm.registerReceiver(audioServiceReceiver, playerFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				bm.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Load, save, expand and error results from the playlist manager reach
		// PlaylistManagerReceiver.
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				bm.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The cache service is started so that downloads outlive this screen, and bound to take
		// its requests; its broadcasts refresh the rows, which show each track's cache state.
		if (!cacheBound)
		{
			Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			// bindService returns false when binding fails, and cacheBound then stays false.
			cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Any status, download, delete or load broadcast from the cache redraws the list.
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			bm.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Before the connection arrives audioService is null, so this shows the no-track state;
		// onServiceConnected calls it again.
		updateServiceUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists are refreshed when the user returns to a stopped screen.
		if (playlistExpandable)
		{
			AdManager.refresh();

			// EXPANDED status triggers a new expansion from the resource arrays; SAVED triggers a
			// load accepting up to one day of age; any other status does nothing.
			PlaylistStatus status = Audio239171_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position and player state are written on every pause, so refreshPlaylistView
		// can scroll back after recreation.
		savePlaybackState();
		configChangeRetained = false;
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Skips the save while the manager is already saving or expanding, so a second write of
		// the same file is not started.
		if (playlistExpandable && playlist != null && !Audio239171_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			// cancel(true) makes isCancelled return true, which ends the item loop of
			// CacheSyncTask.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds a live or pending binding. A service that playTrack started keeps running; one
		// that was only bound may be destroyed once no client remains.
		if (audioServiceBound || bindRequested)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			// Receivers are unregistered and nulled so onStart registers them again; broadcasts
			// sent while stopped are not received.
			bm.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			bm.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			bm.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioCacheServiceReceiver != null)
		{
			bm.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Cached views are dropped; a null trackTitleView also lets updateServiceUi take the title
		// from the service again.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh progress; onCreate or the options menu restarts it if the manager
		// is still busy.
		hideRefreshing();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running info fetch so its completion callback is skipped on a destroyed
		// screen.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;

		// Stops the pause blink so its timer does not keep toggling the time view.
		if (blinkTimer != null)
			blinkTimer.stop();

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Called during a configuration change after onPause, so the flag stays true until the
		// next onPause.
		configChangeRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only a non-null item is stored; the next onCreate then reads null and leaves
		// trackInfoCleared false.
		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadPageUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is taken only while the info dialog is showing; otherwise no scroll
		// value is written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putInt("PendingPermissionType", pendingRequestType);
		outState.putInt("PendingPermissionTrack", pendingTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays. An empty playlist
	 * with this screen's id and current modes is handed over first, then EXPAND is sent with the
	 * array ids and file name. The manager saves after expanding and answers with
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		// Built on the application context and addressed to the manager service class.
		Intent expandIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio239171_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio239171/playlist_351664_214224_239171";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio239171_PlaylistManager.setPlaylist(expander.build());

		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio239171_track_files);
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio239171_track_titles);
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio239171_track_descriptions);
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio239171_track_types);
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
			"Audio239171_playlist.json");
		// Saving after the expansion leaves a file that onRestart can load when the status is
		// SAVED.
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Shows progress until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		setRefreshing();
	}

	/**
	 * Binds the current playlist to the list, restores the list scroll position and may start
	 * playback.
	 */
	private void refreshPlaylistView()
	{
		// Does nothing before onCreate has found the RecyclerView.
		if (recyclerView == null) return;

		// The adapter is created once; later calls only swap its playlist, keeping the view's
		// state.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this,
				this, this,
				playlist, R.layout.audio_list_row_audio239171);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the first visible row saved by savePlaybackState; getPreferences(0) is this
		// activity's private file.
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Playback waits until both playlist and service exist; onServiceConnected repeats the
		// check when the service arrives later.
		if (playlist == null || audioService == null)
		{
			return;
		}
		else
		{
			// Autoplay runs only if the service is stopped, or paused on a different playlist; a
			// service paused on this same list is left as it is. Either way autoPlayTrack is
			// cleared afterwards, so it runs once.
			if (autoPlayTrack >= 0)
			{
				boolean playlistIsInService = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()
					|| (audioService.isPaused() && !playlistIsInService)))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (startPlaybackPending)
			{
				boolean playlistIsInService = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()
					|| (audioService.isPaused() && !playlistIsInService)))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
		}
		// Reached only after an autoplay or pending-start check; both clear the pending start.
		startPlaybackPending = false;
	}

	@Override
	public final void onTrackSelected(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;

		playTrack(position);

		String eventName = getEventName();
		String audioName = getString(R.string.Audio239171_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio239171");
	}

	/**
	 * Starts playback of the given row. The local cursor moves first. Only if the adapter yields
	 * an item and the service is bound does the service get this playlist with position 0 and
	 * resume off, followed by a play intent with the index. startService, not only binding, keeps
	 * the service alive after this screen unbinds.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
		{
			// With no adapter or no item at the position, nothing is sent to the service.
			audioItem = (AudioItem)adapter.getItem(position);
		}
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				// A zero start position and resume off make the track begin at its start.
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);

				Intent startPlayingIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				startPlayingIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
				startService(startPlayingIntent);
				// Dropping the cached title view lets updateServiceUi write the new track's title.
				trackTitleView = null;

				// If the binding was lost, binding again with the play intent lets
				// onServiceConnected refresh the UI.
				if (!audioServiceBound)
				{
					bindRequested = true;
					bindService(startPlayingIntent, audioServiceConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updateServiceUi();
				}
			}
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		// A named preferences file, separate from the activity's getPreferences file, holding
		// REPEAT_MODE and PLAYLIST_MODE.
		return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the local playlist and the icon, then stores its enum
	 * name; a non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so a following getRepeatMode already sees the new
				// value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Applies a shuffle mode to both the local and the service playlist, updates the icon and
	 * stores the mode name. Choosing SHUFFLE reshuffles the local list at once.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			// The service's playlist may be a separate object from the local one, so the mode is
			// set on it as well.
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Only reshuffle playlist in service if there's no local playlist to compare to,
				// or if not comparable to the local playlist
				if (playlist == null || !servicePlaylist.hasSameItems(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Reads the stored repeat mode, OFF when none is stored. valueOf throws
	 * IllegalArgumentException for a stored name that is not a constant. The playlist, service and
	 * OFF fallbacks apply only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode mode = null;
		if (preferences != null)
		{
			mode = Playlist.RepeatMode.valueOf(
				preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same as getRepeatMode but for shuffle, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences preferences = getAudioPreferences();
		Playlist.ShuffleMode mode = null;
		if (preferences != null)
		{
			mode = Playlist.ShuffleMode.valueOf(
				preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Writes the list position and, when there is a playlist, its player state name and current
	 * index.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Remember the first fully visible item in the list
			int adapterPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// RecyclerView.NO_POSITION is returned when no item is completely visible (an
			// empty list, for instance). It is stored as 0.
			if (adapterPosition == RecyclerView.NO_POSITION)
			{
				adapterPosition = 0;
			}

			SharedPreferences preferences = getPreferences(0);
			if (preferences != null)
			{
				SharedPreferences.Editor editor =
					preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", adapterPosition);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		// The menu resource supplies share, refresh, the mode submenus and stop; unwanted items
		// are removed below.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing on, the share item always sits in the action bar with the share icon.
		if (shareOptionEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// The refresh item is kept so setRefreshing can expand its action view as a progress
			// sign.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				// A refresh requested before the menu existed starts now.
				setRefreshing();
			}
		}
		else
		{
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		// The base class adds its shared items and supplies the return value.
		return super.addCommonMenuItems(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu is shown, so the checked submenu items follow the stored modes.
		MenuItem shuffleModeParentMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeParentMenuItem != null)
		{
			SubMenu shuffleMenu = shuffleModeParentMenuItem.getSubMenu();
			if (shuffleMenu != null)
			{
				int resId = R.id.shuffle_mode_on;
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					resId = R.id.shuffle_mode_off;
				}
				MenuItem selectedMenuItem = shuffleMenu.findItem(resId);
				if (selectedMenuItem != null)
				{
					selectedMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeParentMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeParentMenuItem != null)
		{
			SubMenu repeatMenu = repeatModeParentMenuItem.getSubMenu();
			if (repeatMenu != null)
			{
				// OFF and any other mode check the off item.
				Playlist.RepeatMode mode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem selectedMenuItem = repeatMenu.findItem(resId);
				if (selectedMenuItem != null)
				{
					selectedMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		// Handled items return true; repeat items when there is no playlist, and both shuffle
		// items, also reach super.
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// This item only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// Save the list position and playback state before refreshing.
				savePlaybackState();
				// Refresh always re-expands from the resource arrays rather than loading the saved
				// file.
				expandPlaylist();

				String eventName = getEventName();
				String audioName = getString(R.string.Audio239171_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio239171");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;

			case R.id.repeat_mode_all:
				// Repeat choices are ignored without a playlist.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:
				String listeningToText = "";

				// Share text prefers what the service is playing: its now-playing text, unless
				// empty or equal to the no-track text, plus the item's source when the item is a
				// URL.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null
						&& trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track)))
					{
						listeningToText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrl())
					{
						if (listeningToText.length() > 0) listeningToText += " ";
						listeningToText += audioItem.source;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a service track, the local playlist's current item is formatted by
					// getListeningToText.
					listeningToText = getListeningToText(playlist.getCurrentItem());
				}
				// Last resort: a title from NowPlayingFormatter for selectedTrack.
				if (listeningToText.length() == 0)
				{
					String trackTitle = NowPlayingFormatter.getTitle(this, selectedTrack);
					listeningToText = getString(R.string.listening_to, trackTitle);
				}

				// A plain-text ACTION_SEND lets the user choose a share target.
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
				startActivity(shareIntent);

				handled = true;
				break;

			// Shuffle items leave handled false, so super.onOptionsItemSelected also runs for
			// them.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Stop goes to the service as a stop action intent.
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is bound and holds the same playlist as this screen by
	 * isSamePlaylist; it gates controls, broadcasts and UI updates.
	 */
	private boolean isPlaylistPlaying()
	{
		boolean result = audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
		return result;
	}

	/**
	 * Builds a row's context menu. Each entry's group id names the action and its item id carries
	 * the row position, which onContextItemSelected reads back.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position)
	{
		// An invalid position or a missing playlist gives an empty menu.
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem selectedItem = playlist.getItem(position);
		if (selectedItem != null)
		{
			menu.setHeaderTitle(selectedItem.title);

			// Group 6 opens the track info dialog.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is added only on devices that report a phone type.
		if (ringtoneMenuEnabled && hasPhoneService())
		{
			menu.add(1,
				position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled)
		{
			menu.add(2,
				position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled)
		{
			menu.add(3,
				position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled)
		{
			menu.add(4,
				position, 0, R.string.audio_context_menu_share);
		}

		// Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
		// cancelled while queued or downloading (13) and deleted from it once there (19).
		if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
		{
			// With no bound cache service the lookup uses CacheItem.empty(), and the entries are
			// chosen from that record's saved flag and state.
			CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(selectedItem.source) : CacheItem.empty();
			if (cacheItem.saved)
			{
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
			else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
			{
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}
			else
			{
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the row position; -1 goes to the base class.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		// Groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info, 11 download and play, 12
		// download, 13 cancel, 19 delete, 14 and 15 play, 16 pause, 17 stop, 18 restart from the
		// start.
		switch (item.getGroupId())
		{
			case 3:
				if (alarmMenuEnabled)
				{
					// With write-settings access already granted the chain goes straight to the
					// storage permission; otherwise settings access is asked for first, and
					// onActivityResult continues with the storage step.
					if (canWriteSettings())
					{
						requestWriteStoragePermissionThenSet(3, index);
					} else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			case 1:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestWriteStoragePermissionThenSet(1, index);
					} else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestWriteStoragePermissionThenSet(2, index);
					} else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			case 4:
				Intent shareIntent = null;
				if (shareMenuEnabled)
				{
					if (playlist != null)
					{
						AudioItem selectedAudioItem = playlist.getItem(index);
						if (selectedAudioItem != null)
						{
							String listeningToText = getListeningToText(selectedAudioItem);
							// An item with no title and no source yields empty text, so a
							// formatter title is used instead.
							if (listeningToText.length() == 0)
							{
								String trackTitle = NowPlayingFormatter.getTitle(this, selectedTrack);
								listeningToText = getString(R.string.listening_to, trackTitle);
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
						} else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			case 6:
				if (playlist != null)
				{
					AudioItem selectedAudioItem = playlist.getItem(index);
					if (selectedAudioItem != null)
					{
						selectedAudioItem.type.isLiveStream();

						// The item is stored for onPrepareDialog, which starts the fetch when
						// dialog 3 is shown.
						gettingTrackInfoItem = selectedAudioItem;
						showDialog(3);
					}
				}
				break;

			// Groups 14 and 15 both play the row and log the play.
			case 14:
				playTrack(index);

				String eventName = getEventName();
				String audioName = getString(R.string.Audio239171_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239171");
				break;

			case 15:
				playTrack(index);

				eventName = getEventName();
				audioName = getString(R.string.Audio239171_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239171");
				break;

			// Download then play: the cache service receives, with the download, a PendingIntent
			// that plays this row through AudioService.
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// A fresh request code per download. Without FLAG_UPDATE_CURRENT,
						// PendingIntent.getService returns an existing matching PendingIntent
						// (same action, component and request code) and keeps its old extras.
						// Reusing a code could therefore play an earlier track's index. Both are
						// immutable, as Android 12 and later require a mutability flag.
						int requestCode = RequestCodes.next();
						int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						// The play intent carries what the service needs without this screen:
						// index, player type, playlist id, manager prefix and title.
						Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID",
								currentPlaylist.id);
						}
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
							Audio239171_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
						}

						// A PendingIntent that reloads the saved playlist file is embedded, with
						// its own fresh request code.
						Intent loadIntent = Audio239171_PlaylistManager.createLoadIntent(this,
							"Audio239171_playlist.json");
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));

						// A null PendingIntent is reported with a toast instead of queuing the
						// download.
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
						if (playPendingIntent != null)
						{
							// A bound cache service queues the download directly; otherwise the
							// service is started with a DOWNLOAD intent carrying the same
							// PendingIntent.
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(audioItem.source, false, true, playPendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
									audioItem.source);
								downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
									playPendingIntent);
								startService(downloadIntent);
							}

							eventName = getEventName();
							audioName = getString(R.string.Audio239171_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio239171");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					boolean acceptedAsValid =
						( audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream() );
					// Only downloadable, non-live items are fetched; others are ignored without a
					// message.
					if (acceptedAsValid)
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.source);
						}
						else
						{
							Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
								audioItem.source);
							downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			// Cancelling needs the bound service; there is no intent fallback.
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.source);
					}
				}
				break;

			// Delete removes the cached copy through the bound service or a DELETE intent.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteDownload(audioItem.source);
						}
						else
						{
							Intent deleteIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
								audioItem.source);
							startService(deleteIntent);
						}
					}
				}
				break;

			// Restart from the beginning. If this row is the service's current track in the same
			// playlist, the player also seeks to 0; otherwise only the cache's stored position for
			// the source is reset. The list is redrawn after either change.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					boolean playlistAndIndexMatch =
							( playlist.isSamePlaylist(audioService.getPlaylist())
						   && playlist.isCurrentIndex(index) );
					if (playlistAndIndexMatch)
					{
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setPlaybackPosition(playlist.getSource(index), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						// Set playback position of the file to start
						audioCacheService.setPlaybackPosition(playlist.getSource(index), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Stop and pause act only when the row is the service's current track in the same
			// playlist.
			case 17:
				if (audioService != null && playlist != null)
				{
					boolean playlistAndIndexMatch =
							( playlist.isSamePlaylist(audioService.getPlaylist())
						   && playlist.isCurrentIndex(index) );
					if (playlistAndIndexMatch)
					{
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			case 16:
				if (audioService != null && playlist != null)
				{
					boolean playlistAndIndexMatch =
						( playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index) );
					if (playlistAndIndexMatch)
					{
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			// Unknown groups go to the base class; every handled group returns true, even when its
			// feature switch is off.
			default: return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Second step of the ringtone chain. It records the request, then sets the sound at once if
	 * storage permission is held, shows a rationale first when the system advises one, or asks for
	 * the permission directly.
	 */
	private void requestWriteStoragePermissionThenSet(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The rationale's OK asks for the permission using pendingRequestType as request
				// code; Cancel, any other button or a back-cancel clears the pending request.
				showRationaleDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio239171.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
									break;

								default:
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);
			}
		}
		else
		{
			// Permission already held: 1 sets a ringtone, 2 a notification sound, 3 an alarm
			// sound; other values do nothing.
			switch (requestType)
			{
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Cleared after a direct set, since no permission result callback follows.
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons; it tells them apart by the which argument.
	 */
	private void showRationaleDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);

		builder.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
		// The request code is the pendingRequestType used in requestPermissions, so 1, 2 and 3 map
		// to the three ringtone types.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Uses the index stored before the request, which onSaveInstanceState keeps if
					// the screen is recreated meanwhile.
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared whatever the outcome.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * First step of the ringtone chain when settings access is missing: a rationale dialog whose
	 * OK opens the system write-settings screen for this package.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}

					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						// Request code 50 is what onActivityResult checks to resume the chain.
						startActivityForResult(intent, 50);
						break;
					}

					default:
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};

		showRationaleDialog(message, listener, cancelListener);
	}

	/**
	 * Before API 23 (M) there is no runtime grant, so access is assumed; from 23 on
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * All view work is posted to mainHandler, so a caller on another thread does not touch views
	 * directly.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// Fetch state is cleared first, so a later cancel of dialog 3 finds no task.
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Closes the progress dialog before the info dialog opens.
					removeDialog(3);

					String endLine = System.getProperty("line.separator");
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						// A song title from the stream is appended after a blank line: item "A"
						// with song "B" gives "A", two line breaks, then "B".
						if (metadata.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title
								+ endLine + endLine + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Status, current and unique listeners, peak, max and bitrate, one per
						// line; a streamStatus of 0 reads as offline.
						trackInfoShoutcast
							= getString(metadata.streamStatus != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)
							+ endLine
							+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners)
							+ endLine
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
							+ endLine
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
							+ endLine
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are emptied, so their sections stay hidden for these
					// results.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// Dialog 2 is prepared with refreshTrackInfoViews before it shows.
					showDialog(2);

					// The analytics label depends on isNewBadPage for the item's source.
					if (isNewBadPage(item.source))
					{
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
					}
					else
					{
						Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * Blanks the track-info fields before a fetch's result fills them.
	 */
	void clearTrackInfo()
	{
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
	void applyTrackInfo()
	{
		if (gettingTrackInfoItem != null)
		{
			// The found tags are copied onto the item itself.
			gettingTrackInfoItem.artist = trackInfoArtist;
			gettingTrackInfoItem.album = trackInfoAlbum;
			gettingTrackInfoItem.year = trackInfoYear;
		}
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/**
	 * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
	 * is refreshed this way each time it is prepared.
	 */
	void refreshTrackInfoViews()
	{
		// Nothing happens while showingTrackInfo is false or before dialog 2 has inflated its
		// view.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackTitle != null)
				{
					// An empty title falls back to the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						trackTitle.setText(trackInfoTitle);
					}
					else
					{
						trackTitle.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, the trackInfoShoutcast text, description)
				// shows its heading, divider and text only when the text is non-empty, and hides
				// all three otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll restore is posted so it runs after the new text has been laid
						// out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Restore the scroll position once the view has been laid out
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * True when the source is non-null and differs from lastBadPageUrl; a null source gives false.
	 */
	private boolean isNewBadPage(String trackUrl)
	{
		if (trackUrl != null)
		{
			if (!trackUrl.equals(lastBadPageUrl))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates managed dialogs once per id: 2 is the info dialog, 3 the progress dialog that starts
	 * a fetch. removeDialog forces a fresh creation next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, which refreshTrackInfoViews fills
				// and onSaveInstanceState reads for the scroll offset.
				trackInfoView
					= inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this);
				trackInfoBuilder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Closing by OK or by cancel ends showingTrackInfo, so the saved state
							// no longer reports the dialog as shown.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});

				dialog = trackInfoBuilder.create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress stops the fetch and removes dialog 3; without a
						// task nothing changes.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs before each display through showDialog: dialog 2 is refreshed from the fields, and
	 * dialog 3 starts a new fetch for gettingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				refreshTrackInfoViews();
				break;

			case 3:
				final AudioItem trackInfoItem = gettingTrackInfoItem;
				if (trackInfoItem != null)
				{
					// Live streams are queried with MetadataFetchTask when isNewBadPage holds;
					// otherwise empty metadata is shown at once.
					if (trackInfoItem.type.isLiveStream())
					{
						if (isNewBadPage(trackInfoItem.source))
						{
							gettingTrackInfoItem = trackInfoItem;

							// The listener delivers the fetch result back into this activity.
							MetadataFetchTask.ResultListener onPageFetchComplete = new Audio239171_TrackInfoResultListener(this, trackInfoItem);

							MetadataFetchTask fetchTask = new MetadataFetchTask(onPageFetchComplete);
							trackInfoTask = fetchTask;
							fetchTask.execute(new String[] { trackInfoItem.source });
						}
						else
						{
							StreamMetadata badData = StreamMetadata.empty();
							showTrackInfo(trackInfoItem, badData);
						}
					}
					else
					{
						gettingTrackInfoItem = trackInfoItem;
						MetadataCallback onInfoRetrievalComplete = new Audio239171_TrackInfoMetadataCallback(this, trackInfoItem);

						// Assets are read through an AssetFileDescriptor; other sources are passed
						// by path to FileInfoTask.
						if (trackInfoItem.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(onInfoRetrievalComplete);
							trackInfoTask = assetInfoTask;
							try
							{
								String fileName = trackInfoItem.source;
								// Asset paths take the playlist folder as a prefix when one is
								// set: folder "f" and source "a.mp3" open "f/a.mp3".
								String folderName = playlist != null ? playlist.folder : null;
								if (folderName != null
									&& !"".equals(folderName))
								{
									fileName = folderName + "/"
										+ fileName;
								}

								assetInfoTask.execute(new AssetFileDescriptor[]
									{
										getAssets().openFd(fileName)
									});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the info dialog shows what the item
								// itself says.
								e.printStackTrace();
								// On failure a fallback runnable shows the item's own details.
								if (mainHandler != null)
								{
									mainHandler.post(new Audio239171_TrackInfoFallbackRunnable(this, trackInfoItem));
								}
							}
						}
						else
						{
							FileInfoTask fileInfoTask = new FileInfoTask(onInfoRetrievalComplete);
							trackInfoTask = fileInfoTask;
							fileInfoTask.execute(new String[] { trackInfoItem.source });
						}
					}
				}
				else
				{
					// With no item to inspect, an error runnable is posted and the case is logged.
					if (mainHandler != null)
					{
						mainHandler.post(new Audio239171_UnableToGetTrackInfoRunnable(this));
					}
					Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	/**
	 * Resumes the ringtone chain after the write-settings screen (code 50). With access now
	 * granted and a request pending, the storage step runs; without access the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
				{
					requestWriteStoragePermissionThenSet(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		// Every result also reaches the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True unless a TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts as having
	 * phone service.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhoneService = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			hasPhoneService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasPhoneService;
	}

	/**
	 * Last step of the chain. It checks storage, index, item type and phone capability, showing
	 * each failure as a toast, then starts SetRingtoneService with the item, the playlist folder
	 * and the ringtone type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED passes; read-only or absent storage stops here.
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null)
				{
					// Live streams are refused as sounds.
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean serviceHasPhoneCapabilities = hasPhoneService();

						// Only the ringtone type needs a phone; notification and alarm sounds
						// proceed without one.
						if (!serviceHasPhoneCapabilities && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent setAsRingtoneIntent = new Intent(this, SetRingtoneService.class);

							setAsRingtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
							setAsRingtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setAsRingtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(setAsRingtoneIntent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for the toasts; any other type throws, and
	 * the callers pass only the three constants.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName = null;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * Builds the share text. With title T, album A, year Y and shoutcast S it gives "T (A, Y, S)";
	 * with only S it gives "T (S)". URL items append a space and the source. Without a title the
	 * source is used alone, with no extras. A non-empty result is wrapped in R.string.listening_to;
	 * a null item gives "".
	 */
	private String getListeningToText(AudioItem audioItem)
	{
		String listeningToFile = "";

		if (audioItem != null)
		{
			String track = audioItem.title;
			// No title: the source alone is used, without extras or a URL suffix.
			if (track == null || track.length() == 0)
			{
				String fileName = audioItem.source;
				if (fileName != null && fileName.length() > 0)
				{
					listeningToFile = audioItem.source;
				}
			}
			else
			{
				listeningToFile = track;

				String album = audioItem.album;
				String year = audioItem.year;
				String shoutcast = audioItem.shoutcast;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				boolean haveShoutcast = shoutcast != null && shoutcast.length() > 0;

				if (haveAlbum || haveYear || haveShoutcast)
				{
					listeningToFile += " (";
					if (haveAlbum)
					{
						listeningToFile += album;
						if (haveYear)
						{
							listeningToFile += ", " + year;
						}
						if (haveShoutcast)
						{
							listeningToFile += ", " + shoutcast;
						}
					}
					else
					{
						// Example without an album: year "Y" and shoutcast "S" give "T (Y, S)".
						if (haveYear)
						{
							listeningToFile += year;
							if (haveShoutcast)
							{
								listeningToFile += ", " + shoutcast;
							}
						}
						else if (haveShoutcast)
						{
							listeningToFile += shoutcast;
						}
					}
					listeningToFile += ")";
				}

				// URL items append the source: "T (A)" with source "u" gives "T (A) u".
				if (audioItem.isUrl())
				{
					if (listeningToFile.length() > 0)
					{
						listeningToFile += " ";
					}
					listeningToFile += audioItem.source;
				}
			}
		}

		// Empty text stays empty instead of filling the listening_to template.
		String fromFile = listeningToFile.length() > 0 ? getString(R.string.listening_to, listeningToFile) : "";
		return fromFile;
	}

	/**
	 * Dispatches control bar clicks by view id.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			// Play hands this playlist to the service and starts from position 0 at the playlist's
			// current index, or at 0 when there is no playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);

					String eventName = getEventName();
					String audioName = getString(R.string.Audio239171_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio239171");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Prev and next drive the service only when it holds this playlist; otherwise they
				// only move the local cursor and redraw the rows, without starting playback.
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the
				// result.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing
				// each.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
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
	 * Expands the refresh item's action view as a progress sign; before the menu exists the
	 * request is remembered in startProgressWhenReady.
	 */
	private void setRefreshing()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the progress and drops any remembered request.
	 */
	private void hideRefreshing()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Brings seek bar, times, title and play/pause in line with the service. The seek bar is
	 * looked up on every call, and without one nothing is updated.
	 */
	private void updateServiceUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;
		else if (audioService == null || !isPlaylistPlaying())
		{
			// Not bound, or playing another playlist: the controls return to the idle state.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			// Stops any blink so the time stays visible.
			startTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
		else
		{
			seekBar.setEnabled(true);
			// A bound service with no track leaves the bar enabled at 0.
			if (!audioService.hasTrack())
			{
				seekBar.setProgress(0);
			}
			else
			{
				// The bar's range is the track duration as the service reports it; progress values
				// use the same units.
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no view is cached, no text is set or the text is
				// the no-track string, so an error message or current title is not overwritten.
				if (trackTitleView == null
					|| statusText == null
					|| statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getCurrentPosition();
				// -1 means the position is unknown and shows as 0:00; the duration below follows
				// the same rule.
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int currentTotal = audioService.getDuration();
				if (currentTotal != -1)
				{
					setTotalTime(TimeFormatter.format(currentTotal));
				}
				else
				{
					setTotalTime("0:00");
				}

				if (audioService.isPlaying())
				{
					// Starts the once-per-second progress updates while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}

			// A new listener is set on each call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int i, boolean b)
				{
					// Only user drags (fromUser true) seek; programmatic setProgress calls also
					// fire this callback and are ignored. The time text follows the thumb even
					// while another playlist plays.
					if (b && audioService != null)
					{
						if (isPlaylistPlaying())
						{
							audioService.seekTo(i);
						}
						setCurrentTime(TimeFormatter.format(i));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			// Play and pause reflect the service state, again limited to this playlist.
			setPlayPauseVisible(audioService.isPlaying());
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service plays; it stops when playback stops or once
	 * onStop has nulled seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}
				isSeekLoggingEnabled();
			}
		}
	};

	/**
	 * Asks the manager to load the saved playlist file, passing the largest accepted age of a
	 * cached list, such as 0 after track info was showing or one day otherwise.
	 */
	private void loadPlaylist(long remoteAgeMillis)
	{
		Intent loadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.action.LOAD",
			null, this, Audio239171_PlaylistManager.class);
		loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239171_playlist.json");
		loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", remoteAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Hands this screen's playlist to the manager before SAVE, so the service writes this instance
	 * to the file.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.action.SAVE",
			null, this, Audio239171_PlaylistManager.class);
		saveIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239171_playlist.json");
		Audio239171_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the service is playing this
	 * playlist.
	 */
	private void setPlayPauseVisible(boolean isPlaying)
	{
		// isPlaying true while the service plays another playlist still shows play.
		boolean pause = isPlaying && isPlaylistPlaying();

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (pause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (pause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE only switches the tint to active and keeps the current drawable; other modes reset
	 * the drawable and dim it.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator
			= (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the active tint,
	 * OFF and other modes with the inactive one.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (mode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * A null or empty message shows nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	private void setCurrentTime(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Records the text in statusText even when the view is missing, so it survives into saved
	 * state.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Each tick flips the current-time view between visible and invisible; the timer is started
	 * for a paused player.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (timeBlinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Stops the blink and leaves the time visible; called for the stopped, preparing and playing
	 * states, so only a pause blinks.
	 */
	private void startTitleBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Audio service binding. On connect it reconciles this screen's playlist with the service's,
	 * refreshes the controls and runs any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder)service;
			// The binder exposes the service through serviceReference; the later null checks allow
			// for get() returning null.
			audioService = (AudioService)serviceBinder.serviceReference.get();

			audioServiceBound = true;
			updateServiceUi();
			isSeekLoggingEnabled();
			// A service paused on this playlist starts the time blink.
			if (audioService != null && isPlaylistPlaying()
				&& audioService.getPlayerState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds this playlist with items, its instance wins so its
				// order and current track survive, and the adapter is pointed at it. If it holds
				// nothing, it receives this screen's list.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						// isCacheSyncEnabled returns false, so resume is turned off.
						audioService.setResumePlayback(isCacheSyncEnabled());
						isCacheSyncEnabled();

						PlaylistAdapter rvAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (rvAdapter != null)
						{
							rvAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(isCacheSyncEnabled());
				}
				isCacheSyncEnabled();

				if (autoPlayTrack >= 0)
				{
					// Autoplay follows the same rule as refreshPlaylistView: stopped, or paused on
					// another list.
					if (audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending)
				{
					// A pending start plays track 0 without that check.
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			// The icons reflect the stored modes once the service is known.
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			audioServiceBound = false;
		}
	};

	/**
	 * Cache service binding, used for the context menu's download actions and the cache records.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();

			cacheBound = true;

			// Selects the shared audio_cache.dat file and merges the per-screen
			// Audio239171_cache.dat into it, deleting the latter.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio239171_cache.dat");
			isCacheSyncEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			serviceHelper = null;
			isCacheSyncEnabled();
		}
	};

	/**
	 * Background check of each playlist item's cache record against the files on disk, plus
	 * marking the current item's play state. doInBackground returns whether anything changed, and
	 * onPostExecute redraws the list when it did. The activity field must be set before execute,
	 * as every step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio239171 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null)
			{
				boolean cacheMusic = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// Only items of the playlist the service holds can be current; otherwise the
					// comparisons use AudioItem.empty().
					boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem currentlyPlayingItem = null;
					if (playlistActive)
					{
						currentlyPlayingItem = activity.audioService.getCurrentItem();
					}
					else
					{
						currentlyPlayingItem = AudioItem.empty();
					}

					int size = activity.playlist.size();
					// isCancelled is checked for every item, so onStop's cancel ends the pass
					// early.
					for (int listIndex = 0; (listIndex < size && !isCancelled()); listIndex++)
					{
						AudioItem audioItem = activity.playlist.getItem(listIndex);
						if (audioItem != null)
						{
							String fileName = audioItem.source;
							boolean thisIsCurrentFile = audioItem.isSameItem(currentlyPlayingItem);

							// If the file is in the cache...
							if (activity.audioCacheService.isLoaded(fileName))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

								// A saved record stays saved only if caching is on, the record
								// names a file and the file at getPath exists; otherwise it is
								// marked unsaved.
								if (cacheItem.saved)
								{
									boolean markAsCachedIfInMemory = false;
									if (cacheMusic && activity.audioCacheService != null)
									{
										String cacheFileName = cacheItem.fileName;
										if (cacheFileName != null && cacheFileName.length() > 0)
										{
											String filePath = activity.audioCacheService.getPath(fileName);
											File cachingFile = new File(filePath);
											if (cachingFile.exists())
											{
												markAsCachedIfInMemory = true;
											}
										}
									}

									if (!markAsCachedIfInMemory)
									{
										// Mark the file as not cached
										activity.audioCacheService.setSaved(fileName, false);
										changed = true;
									}
								}
								else
								{
									// A DOWNLOADED record becomes saved when its file exists, or
									// READY when it does not. Example: with caching off it becomes
									// READY even if the file is present.
									CacheItem.CacheState state = cacheItem.state;
									if (state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean completeFromMemory = false;
										if (cacheMusic && activity.audioCacheService != null)
										{
											String cacheFileName = cacheItem.fileName;
											if (cacheFileName != null && cacheFileName.length() > 0)
											{
												String filePath = activity.audioCacheService.getPath(fileName);
												File cachingFile = new File(filePath);
												if (cachingFile.exists())
												{
													completeFromMemory = true;
												}
											}
										}

										if (completeFromMemory)
										{
											activity.audioCacheService.setSaved(fileName, true);
										}
										else
										{
											activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.READY);
										}

										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items that are downloadable and
								// not live start downloading.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable()
										&& !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.download(audioItem.source);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!playlistActive || !thisIsCurrentFile))
								{
									// A record marked PLAYING or STREAMING that is not the
									// service's current item is set back to STOPPED.
									activity.audioCacheService.setStatus(fileName,
										CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item is set to STREAMING, PLAYING or PAUSED from the
							// service state; a stopped service leaves it unchanged.
							if ( playlistActive
								&& thisIsCurrentFile)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(fileName,
											CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(fileName,
											CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(fileName,
										CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; no play states are touched.
					int size = activity.playlist.size();
					for (int listIndex = 0; (listIndex < size && !isCancelled()); listIndex++)
					{
						AudioItem audioItem = activity.playlist.getItem(listIndex);
						if (audioItem != null)
						{
							String fileName = audioItem.source;

							// If the file is in the cache...
							if (activity.audioCacheService.isLoaded(fileName))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

								if (cacheItem.saved)
								{
									boolean markAsCachedIfInMemory = false;
									if (cacheMusic && activity.audioCacheService != null)
									{
										String cacheFileName = cacheItem.fileName;
										if (cacheFileName != null && cacheFileName.length() > 0)
										{
											String filePath = activity.audioCacheService.getPath(fileName);
											File cachingFile = new File(filePath);
											if (cachingFile.exists())
											{
												markAsCachedIfInMemory = true;
											}
										}
									}

									if (!markAsCachedIfInMemory)
									{
										// Mark the file as not cached
										activity.audioCacheService.setSaved(fileName, false);
										changed = true;
									}
								}
								else
								{
									CacheItem.CacheState state = cacheItem.state;
									if (state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean completeFromMemory = false;
										if (cacheMusic && activity.audioCacheService != null)
										{
											String cacheFileName = cacheItem.fileName;
											if (cacheFileName != null && cacheFileName.length() > 0)
											{
												String filePath = activity.audioCacheService.getPath(fileName);
												File cachingFile = new File(filePath);
												if (cachingFile.exists())
												{
													completeFromMemory = true;
												}
											}
										}

										if (completeFromMemory)
										{
											activity.audioCacheService.setSaved(fileName, true);
										}
										else
										{
											activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.READY);
										}

										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changed = (Boolean)result;
			// A cancelled or unchanged pass leaves the list alone.
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	// Hands the newly loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a bound service or a new list. When the service's list is null,
		// the new list is handed over directly.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				// playlist is the field, which both callers set to newPlaylist beforehand, so the
				// service's list is compared with the new one; an identical list skips the index
				// search.
				if (!servicePlaylist.isIdenticalTo(playlist))
				{
					// A service playing a different playlist is left untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept unless it is -1 or points at an item other than
					// the one the service plays. Then the playing item is looked up in the new
					// list by equality, then by source. Example: the service's index is 4 but its
					// item now sits at 7, so index 7 is selected.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfSource(currentItem.source);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index that was not found (-1) leaves the new list's own current index.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// The service receives the new list, with the service's player state copied onto it
			// and start position 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reacts to the playlist manager's load, expand and error results.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the list is replaced: true when the service is bound and holds no
				// playlist or the same one as the old local list.
				boolean activePlaylistModifiedWhileInactive = true;
				if (audioService == null
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					activePlaylistModifiedWhileInactive = false;
				}

				// Stored modes are read before the swap and applied to the new list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Audio239171_PlaylistManager.getPlaylist();

				if (newPlaylist != null)
				{
					Audio239171.this.playlist = newPlaylist;
					Audio239171.this.playlist.repeatMode = repeatMode;
					Audio239171.this.playlist.shuffleMode = shuffleMode;

					// The service sync comes before the view refresh, so an autoplay check in
					// refreshPlaylistView sees the updated service.
					syncServicePlaylist(Audio239171.this.playlist);
					refreshPlaylistView();

					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list is saved straight back through the manager.
					savePlaylist();

					// When the service was on this playlist or had none, it is handed the new list
					// again.
					if (activePlaylistModifiedWhileInactive)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isNowPlayingRefreshEnabled();
					updateServiceUi();
					isSeekLoggingEnabled();

					if (audioService != null && isPlaylistPlaying())
					{
						if (audioService.getPlayerState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
					isCacheSyncEnabled();
				}
				// Progress ends whether or not a list arrived.
				hideRefreshing();
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list: the arrays are expanded instead, and a PLAYLIST_EXPANDED
				// broadcast follows.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, except for the save, which expandPlaylist already asked
				// the manager to do after expanding.
				boolean activePlaylistModifiedWhileInactive = true;
				if (audioService == null
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					activePlaylistModifiedWhileInactive = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Audio239171_PlaylistManager.getPlaylist();

				if (newPlaylist != null)
				{
					Audio239171.this.playlist = newPlaylist;
					Audio239171.this.playlist.repeatMode = repeatMode;
					Audio239171.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio239171.this.playlist);
					refreshPlaylistView();

					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					if (activePlaylistModifiedWhileInactive)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isCacheSyncEnabled();
				}

				hideRefreshing();
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra holds a PlaylistStatus name; valueOf throws for a name that is
				// not a constant.
				String statusText = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						// Only an expansion error ends the refresh progress.
						case ERROR_EXPANDING:
							hideRefreshing();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Updates the controls from player broadcasts; every one is ignored unless the service holds
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlaylistPlaying()) return;

			if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action))
			{
				String playerStateStr = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
				int playerType = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

				// The state extra is a PlaybackState name parsed with valueOf.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateStr);

				switch (state)
				{
					// Stopped: bar and time reset, play shown, and the title blanked unless it
					// already reads no_track.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayPauseVisible(false);
						startTitleBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// Preparing already shows pause, with the service's now-playing title.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayPauseVisible(true);

						startTitleBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// Playing runs a full updateServiceUi, which also restarts the progress
					// updates.
					case Playing:
						isNowPlayingRefreshEnabled();
						updateServiceUi();
						setPlayPauseVisible(true);

						startTitleBlink();
						break;

					case Paused:
						setPlayPauseVisible(false);

						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;

					default:
						break;
				}

				// Rows redraw after every state change so each shows its play state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra, 0 when absent, drives the bar and time; without a seek
					// bar the update is dropped.
					int currentPosition =
							intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else
				{
					isSeekLoggingEnabled();
				}
			}
			else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextEnabled();

				String nowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					// Non-empty text is blanked while the service is stopped and the title is
					// something other than no_track; empty text becomes the no_track string.
					// Example: stopped with title "X" and new text "Y" gives an empty title.
					if (audioService != null
						&& audioService.getPlayerState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a null message changes nothing.
				String errorMessage =
						intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Redraws every row on any cache broadcast, since the rows show each track's cache state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheSyncEnabled();
			if (recyclerView != null && recyclerView.getAdapter() != null)
			{
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	// Fixed switches: each always returns the same value.
	private static boolean isNowPlayingRefreshEnabled()
	{
		return true;
	}

	private static boolean isSeekLoggingEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	private static boolean isCacheSyncEnabled()
	{
		return false;
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

}
