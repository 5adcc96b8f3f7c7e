/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService through a control bar
 * of play, pause, stop, previous, next, shuffle and repeat buttons. A playlist that needs no
 * expansion is built at once from resource arrays. An expandable one is loaded, expanded and saved
 * by Audio239938_PlaylistManager, which answers with local broadcasts that replace the playlist
 * field and hand it to the service. onStart binds the player and cache services and registers the
 * receivers, onStop saves and releases them, and state crosses recreation through the instance
 * bundle and preferences. Long-pressing a row offers track info, sharing, downloads through
 * AudioCacheService, and setting the track as a ringtone, notification or alarm sound once the
 * settings and storage permissions are granted; track info is fetched by background tasks whose
 * callback classes fill the package-private trackInfo fields before the managed info dialog shows
 * them.
 */
package com.dalvitix.dev18.hebrewaudiobible;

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

/**
 * Acts as its own click listener for every control-bar button and as the adapter's context-menu
 * and item-click listener, which is why refreshPlaylistAdapter passes this three times to
 * PlaylistAdapter. Row taps arrive in onTrackSelected, and long-press menus in populateContextMenu
 * and onContextItemSelected.
 */
public class Audio239938 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

  private static boolean sKeepPlaying = true;
  /**
   * Static, so one ActivityState is shared by every instance of this screen, including ones
   * created after a rotation; checkActivityState checks it with the tag none.
   */
  private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

  /**
   * Default tints until setThemeColor derives colors from the toolbar theme. activeColor marks
   * enabled controls and a shuffle or repeat mode that is on; inactiveColor marks a mode that is
   * off.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;

  /**
   * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still hold
   * the last service after onStop unbinds; most callers test it for null before use.
   */
  private AudioService audioService;
  /**
   * playerBinding is true from bindService until the connection arrives, and playerBound after it.
   * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
   * still in progress is released too.
   */
  private boolean playerBound = false;
  private boolean playerBinding = false;

  /**
   * Index handed to NowPlayingFormatter.getTitle as the share-text fallback when no better text
   * can be built; it starts at -1.
   */
  int selectedIndex = -1;

  /**
   * Toolbar color from applyColors, painted onto the music control bar.
   */
  private int toolbarColor;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * refreshMenuItem exists only after onCreateOptionsMenu kept the refresh item. refreshPending
   * records a request to show refresh progress that came before the item existed;
   * onCreateOptionsMenu replays it and onSaveInstanceState keeps it across recreation.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshPending;
  /**
   * needRefreshAction keeps the refresh item in the menu; it follows playlistExpandable, which is
   * true when Playlist.isExpandable says the track arrays must go through the playlist manager.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  /**
   * The list shown in the recycler view. onServiceConnected can replace it with the service's own
   * instance when both describe the same playlist, and the playlist manager's broadcasts replace
   * it after a load or expansion.
   */
  private Playlist playlist;

  /** The cache service. */
  private boolean cacheBound;
  /**
   * Null until cacheConnection connects; the download and delete paths fall back to sending
   * intents to AudioCacheService while it is null.
   */
  private AudioCacheService audioCacheService;

  private TrackInfoLoader cacheConnectionBlocker;

  /**
   * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, with -1 meaning none. It
   * is consumed once, by refreshPlaylistAdapter or onServiceConnected, whichever first has both a
   * playlist and a service; autoPlayPending asks for track 0 instead.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;
  private int rotation = -1;

  /**
   * Views looked up lazily on first use. onStop sets seekBar and trackTitleView back to null, so
   * the next refreshPlaybackUi looks them up again and rewrites the title from the service.
   */
  private SeekBar seekBar;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Storage permission requests use the ringtone request type itself as request code: 1 for
   * ringtone, 2 for notification sound and 3 for alarm, so this constant coincides with type 1.
   * The settings screen result uses 50, outside that range.
   */
  private static final int REQUEST_CODE_WRITE_STORAGE = 1;
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
  /**
   * Pending sound request: permissionRequestType is 1, 2 or 3 as above, or -1 for none, and
   * permissionRingtoneType holds the track index. Both are saved in the instance state, so the
   * request survives recreation while a permission prompt or the settings screen is open.
   */
  private int permissionRequestType = -1;
  private int permissionRingtoneType = -1;
  /**
   * Overwritten from PodcastPreferences on every onStart.
   */
  @SuppressWarnings("ConstantConditions")
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Gate the context-menu entries and their handlers; the ringtone entry also needs hasPhone to
   * report telephony.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;

  /**
   * Flipped by blinkTimer's runnable on each tick to alternate the current-time view between
   * visible and invisible.
   */
  private boolean blinkVisible = false;

  private CacheSyncTask syncTask;

  /** The handler of the activity */
  private final Handler handler = new Handler();

  /**
   * Each receiver field is non-null exactly while it is registered: onStart registers only when
   * the field is null, and onStop unregisters and clears it, so a start and stop cycle never
   * registers one twice.
   */
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Track-info dialog contents. showTrackInfo and the metadata callbacks fill them,
   * refreshTrackInfoViews copies them into the dialog, and onSaveInstanceState keeps them so a
   * recreated dialog shows the same text and scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * URL of the last stream whose metadata fetch failed with one of the two status codes
   * TrackLoadCallback checks; isNewTrackInfo compares against it, so the fetch is not repeated for
   * that URL. Volatile, so a write from another thread is seen by the UI thread.
   */
  volatile String lastBadHtml;

  /**
   * Item whose info is being fetched: set before the progress dialog is shown so onPrepareDialog
   * knows what to load, and cleared when the fetch ends or is cancelled.
   */
  AudioItem pendingInfoItem;
  /**
   * Inflated in onCreateDialog and kept so refreshTrackInfoViews and onSaveInstanceState can reach
   * the dialog's views.
   */
  private View trackInfoView;
  TrackInfoTask infoTask;
  /**
   * True from the moment the info dialog is shown until its OK button or cancel clears it; guards
   * refreshTrackInfoViews and the scroll capture in onSaveInstanceState.
   */
  boolean showingTrackInfo;

  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean configChanging;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing. It is compared
   * with the no_track string to decide whether new text may overwrite it, and saved across
   * recreation.
   */
  private String statusText;
  /**
   * One toast is reused, so a new message replaces the one on screen instead of queueing behind
   * it.
   */
  private Toast toast = null;

  /**
   * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_GETTING_INFO = 3;

  @Override
  protected final boolean checkActivityState() {
    return activityState.check(this, "none");
  }

  /**
   * Gets the activity class names.
   *
   * @return the activity class names
   */
  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Gets the activity title.
   *
   * @return the activity title
   */
  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio239938_activity_title);
  }

  /**
   * Sets the content view.
   */
  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  // Android lifecycle functions
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Fetched before onStart, which registers the local receivers through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // Setup toolbar
    setActivityTitle(R.string.Audio239938_activity_title);

    // The music controls are inflated from a stub. NO_ID as the inflated id leaves the inflated
    // root with the id set in its own layout, and a failed inflate hides the stub.
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);

      View inflated = viewStub.inflate();
      if (inflated == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // Every control button present in the layout routes clicks to onClick, which tells them apart
    // by view id; a missing button is skipped.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevTrackButton = (ImageButton) findViewById(R.id.prev);
    if (prevTrackButton != null) {
      prevTrackButton.setOnClickListener(this);
    }

    ImageButton nextTrackButton = (ImageButton) findViewById(R.id.next);
    if (nextTrackButton != null) {
      nextTrackButton.setOnClickListener(this);
    }
    ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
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

    // Initialization
    // 1. Recycler view
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Tells the recycler view that adapter changes do not alter its own size, letting it skip a
    // full relayout of itself when rows change.
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Restores the fields written in onSaveInstanceState; each key here must match the one used
    // there, including LastBad7Html as spelled.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // Restoring the status text through setTrackTitle puts it back on screen at once and keeps
      // statusText set for the later checks against the no_track string.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      permissionRequestType = savedInstanceState.getInt("PendingPermissionType", -1);
      permissionRingtoneType = savedInstanceState.getInt("PendingPermissionTrack", -1);
    }

    // Check for auto-play first time through
    Intent intent = getIntent();
    if (intent != null) {
      // Read on every creation, including after a rotation, where getIntent returns the same
      // launching intent.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;
    // When the playlist manager is already active, its current playlist is reused instead of
    // starting another load; with a null playlist the adapter waits for the manager's broadcast.
    if (Audio239938_PlaylistManager.isActive(this)) {
      // Getting playlist from playlist manager
      playlist = Audio239938_PlaylistManager.getCurrentPlaylist();
      if (playlist != null) {
        refreshPlaylistAdapter();
      }
      // Expandability is recomputed only on a fresh start; after recreation the restored bundle
      // values stand.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this,
                R.array.Audio239938_track_types,
                R.array.Audio239938_track_files);
        needRefreshAction = playlistExpandable;
      }

      // While the manager is still expanding, refresh progress is requested; before the menu
      // exists showRefreshItem only sets refreshPending.
      if (Audio239938_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    } else {
      // 2. Playlist
      // Check if expandable
      playlistExpandable =
          Playlist.isExpandable(this,
              R.array.Audio239938_track_types,
              R.array.Audio239938_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A max age of 86400000 ms, which is 24 hours, is passed to the load, or 0 while a
        // track-info dialog or fetch is being restored. The result arrives later as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        long maxAgeMillis = !showingTrackInfo && pendingInfoItem == null
            ? 86400000L : 0L;
        loadPlaylist(maxAgeMillis);
      } else {
        // A playlist that needs no expansion is built here directly from the four resource arrays,
        // with the stored shuffle and repeat modes, and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id string as in expandPlaylist; both builders must agree on it.
        expander.id = "Audio239938/" + "playlist_351664_214224_239938";
        Playlist.PlaylistExpander withTracks = expander
            .addTracks(this, R.array.Audio239938_track_files,
                R.array.Audio239938_track_titles,
                R.array.Audio239938_track_descriptions,
                R.array.Audio239938_track_types);
        withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
        withTracks.shuffleMode = getShuffleMode();
        withTracks.repeatMode = getRepeatMode();
        withTracks.ownerClass = this.getClass().getName();
        playlist = withTracks.build();
        refreshPlaylistAdapter();
      }
    }

    // Handle volume control
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    // Display rotation at creation time.
    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 makes setThemeColor take the colors from the toolbar theme.
    setThemeColor(-1);
  }

  /**
   * A colorFilter of -1 derives activeColor from the toolbar theme's colors, keeping the previous
   * value when no theme is set; any other value is used directly. inactiveColor is derived from
   * the theme relative to activeColor, or equals activeColor without a theme. Playback buttons and
   * texts get the active tint, and the shuffle and repeat indicators start inactive until
   * updateShuffleIcon and updateRepeatIcon recolor them by mode.
   */
  private void setThemeColor(int colorFilter) {
    if (colorFilter == -1) {
      int toolbarThemeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        activeColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, toolbarThemeResId));
      }
    } else {
      activeColor = colorFilter;
    }

    inactiveColor = activeColor;
    int toolbarThemeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(
          ThemeUtils.getToolbarColors(this, toolbarThemeResId), activeColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(activeColor);
    }

    TextView curTime = (TextView) findViewById(R.id.time_current);
    if (curTime != null) {
      curTime.setTextColor(activeColor);
    }

    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(activeColor);
    }
  }

  @Override
  protected final void applyColors(int mainColor, int colorFilter) {
    // A mainColor of -1 leaves the bar background as it is; colorFilter is passed through, so -1
    // there means theme colors.
    if (mainColor != -1) {
      toolbarColor = mainColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    setThemeColor(colorFilter);
  }

  /**
   * Lowercases the type name and appends a suffix, giving audio_event.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() +"_event";
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Read on each start so a preference changed elsewhere takes effect.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds with BIND_AUTO_CREATE, creating the service if needed; playerBinding blocks a second
    // bind while the first is still connecting.
    if (!playerBound && !playerBinding) {
      playerBinding = true;
      Intent playerIntent =
          new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null,
              this, AudioService.class);
      playerIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
      bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
      filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
      filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
      filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter setRingtoneFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter playlistManagerFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239938.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239938.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239938.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
      }
    }

    // The cache service is started so that downloads outlive this screen, and bound to take
    // its requests; its broadcasts refresh the rows, which show each track's cache state.
    if (!cacheBound) {
      Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START",
          null, this, AudioCacheService.class);
      startService(cacheIntent);
      // cacheBound takes bindService's return value, so when binding cannot start it stays false
      // and onStop skips unbindService.
      cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioCacheServiceReceiver == null) {
      IntentFilter cacheFilter = new IntentFilter(
          "com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
    }

    // audioService can still be null on the first start; the bar then shows the idle state until
    // onServiceConnected refreshes it.
    refreshPlaybackUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are rechecked on return. An EXPANDED status starts a fresh
    // expansion and a SAVED status reloads the saved file with the 24-hour max age; any other
    // status leaves the current playlist in place.
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus ps = Audio239938_PlaylistManager.getStatus(this);

      if (ps == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (ps == PlaylistStatus.SAVED) {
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
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Scroll position and player state are written on every pause, so refreshPlaylistAdapter can
    // restore the scroll position on the next creation.
    savePlaybackState();
    configChanging = false;
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is sent to the manager for saving unless the manager is already
    // saving or expanding it.
    if (playlistExpandable && playlist != null) {
      if (!Audio239938_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }

    // Background work and every binding and receiver set up in onStart are released here, so
    // broadcasts stop reaching a stopped screen.
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }

    if (playerBound || playerBinding) {
      unbindService(playerConnection);
      playerBound = false;
      playerBinding = false;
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

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    // Clearing these makes the next refreshPlaybackUi look the views up again and rewrite the
    // title from the service.
    trackTitleView = null;
    seekBar = null;

    // Also drops refreshPending, so a pending progress request is not replayed when the screen
    // returns.
    hideRefreshItem();
  }

  @Override
  protected void onDestroy() {

    // A running info fetch is cancelled and the blink timer stopped before the activity goes away.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingInfoItem = null;
    audioService = null;

    blinkTimer.stop();
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause resets the
    // flag.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {

    // Always call the superclass so it can save the view hierarchy state
    super.onSaveInstanceState(outState);

    // pendingInfoItem is parcelled so the recreated screen knows which item the progress dialog is
    // for.
    if (pendingInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the key
    // is omitted and onCreate restores 0.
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

    outState.putBoolean("StartProgressWhenActionReady", refreshPending);

    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
    outState.putInt("PendingPermissionType", permissionRequestType);
    outState.putInt("PendingPermissionTrack", permissionRingtoneType);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Always call the superclass so it can restore the view hierarchy
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Builds a playlist with this screen's id and the stored modes but no tracks, publishes it as
   * the manager's current playlist, and starts the manager's EXPAND action with the four resource
   * array ids and the save file name. SAVE_AFTER_EXPANDING asks the manager to write the result,
   * which comes back as a PLAYLIST_EXPANDED broadcast; refresh progress shows meanwhile.
   */
  private void expandPlaylist() {
    /*
    set up playlist manager
     */
    Intent managerIntent =
        new Intent(
            "com.dalvitix.dev18.hebrewaudiobible.Audio239938.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio239938_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio239938/" + "playlist_351664_214224_239938";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClass = this.getClass().getName();
    Playlist loadingPlaylist = expander.build();
    Audio239938_PlaylistManager.setCurrentPlaylist(loadingPlaylist);

    managerIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio239938_track_files);
    managerIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio239938_track_titles);
    managerIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio239938_track_descriptions);
    managerIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio239938_track_types);
    managerIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                           "Audio239938_playlist.json");

    managerIntent.putExtra(
        "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(managerIntent);
    showRefreshItem();
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls to
   * the listIndex saved by savePlaybackState and consumes any pending auto-play once both a
   * playlist and a service exist.
   */
  private void refreshPlaylistAdapter() {
    /*
    set up playlist recycler view
     */
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(this, this, this, playlist,
              R.layout.audio_list_row_audio239938));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // set up selection
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Defaults to row 0 when nothing has been saved yet.
      int scrollPos = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(scrollPos);
      }
    }

    if (playlist != null && audioService != null) {
      // An auto-play track starts only when the service is stopped, or paused on a different
      // playlist, so a paused session on this playlist is not taken over. For example, with
      // autoPlayTrack 3 and the service paused on this same playlist, nothing plays, yet
      // autoPlayTrack still becomes -1.
      if (autoPlayTrack >= 0) {
        boolean onSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean canPlay = audioService.isStopped() ||
            audioService.isPaused() && !onSamePlaylist;
        if (canPlay) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean onSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean canPlay = audioService.isStopped() ||
            audioService.isPaused() && !onSamePlaylist;
        if (canPlay) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  @Override
  public final void onTrackSelected(final int position) {

    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getString(R.string.Audio239938_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio239938");
  }

  /**
   * Moves the playlist's current index, then plays only when the adapter has an item at that index
   * and a service is known. The whole playlist is handed to the service and the play action
   * carries the index; it goes through startService so playback keeps running after the activity
   * unbinds.
   */
  private void playTrack(final int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = pa != null ? (AudioItem) pa.getItem(index) : null;

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      // Start position 0 and no resume make the chosen track start from its beginning.
      audioService.startPosition = 0;
      audioService.setResumePlayback(false);
      Intent playIntent =
          new Intent(
              audioService.getPlayAction(), null,
              this, audioService.getClass());
      playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);

      startService(playIntent);
      // Forces the next refreshPlaybackUi to read the new now-playing text.
      trackTitleView = null;
      // Without a live binding the service is bound again, and the UI refresh is left to
      // onServiceConnected.
      if (!playerBound) {
        playerBinding = true;
        bindService(
            playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  /** Connection to the player service. */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The service is taken from the binder's serviceReference; it can come back null, which the
      // checks below allow for.
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceReference.get();
      playerBound = true;

      refreshPlaybackUi();

      // A service left paused on this playlist makes the current time blink, as the Paused
      // broadcast would.
      if (audioService != null && isPlayingCurrentPlaylist()
          && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty or missing service playlist receives ours. When both describe the same playlist
        // the service's instance is adopted, so the screen and the service share its current index
        // and order. A different, non-empty service playlist is left untouched.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // No service playlist, or service playlist empty
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
        } else {
          // Use service playlist if they are the same one
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
              pa.setPlaylist(servicePlaylist);
            }
          }
        }

        // As in refreshPlaylistAdapter, a pending track plays only when the service is stopped,
        // or paused on another playlist. An explicit track wins over the generic auto-play of
        // track 0.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || (audioService.isPaused()
              && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // The icons follow the stored modes, not the service's.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps the last reference.
      playerBound = false;
    }
  };

  /** Connection to the cache service. */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // The cache service is pointed at the shared audio_cache.dat file and handed this screen's
      // own Audio239938_cache.dat file through mergeAndDeleteCache.
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteCache("Audio239938_cache." +"dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheConnectionBlocker = null;
    }
  };

  /**
   * Repeat and shuffle modes live in this named preferences file, which any screen opening the
   * same name shares; scroll position and player state go to getPreferences, which is private to
   * this activity class.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies the repeat mode to the service and the playlist, updates the icon, and stores the enum
   * name under REPEAT_MODE, the key getRepeatMode reads back with valueOf. commit writes
   * synchronously before the optional toast.
   */
  private void setRepeatMode(final Playlist.RepeatMode rm, String text) {
    if (audioService != null) {
      audioService.setRepeatMode(rm);
    }
    if (playlist != null) {
      playlist.repeatMode = rm;
    }

    updateRepeatIcon(rm);

    SharedPreferences defaultPrefs = getPrefs();
    if (defaultPrefs != null) {
      SharedPreferences.Editor editor = defaultPrefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", rm.name());
        editor.commit();
      }
    }

    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * Sets the mode on the local playlist, shuffling it when switched on, then on the service's
   * playlist. The service's list is reshuffled only when there is no local playlist or
   * hasSameItems reports that the two differ. The name is stored under PLAYLIST_MODE for
   * getShuffleMode.
   */
  private void setShuffleMode(final Playlist.ShuffleMode sm, String text) {
    if (playlist != null) {
      playlist.shuffleMode = sm;
      if (sm == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = sm;
      if (sm == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !servicePlaylist.hasSameItems(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(sm);

    SharedPreferences defaultPrefs = getPrefs();
    if (defaultPrefs != null) {
      SharedPreferences.Editor editor = defaultPrefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", sm.name());
        editor.commit();
      }
    }

    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * Enum.valueOf never returns null: it throws IllegalArgumentException for a stored name that
   * matches no constant. The fallback chain below is therefore reached only when getPrefs returns
   * null, and then uses the playlist's mode, the service's, or OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode rm = null;
    SharedPreferences defaultPrefs = getPrefs();

    if (defaultPrefs != null) {
      rm = Playlist.RepeatMode.valueOf(defaultPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (rm == null) {
      if (playlist != null) {
        rm = playlist.repeatMode;
      } else if (audioService != null) {
        rm = audioService.getRepeatMode();
      } else {
        rm = Playlist.RepeatMode.OFF;
      }
    }

    return rm;
  }

  /**
   * Same lookup as getRepeatMode, with key PLAYLIST_MODE and SEQUENTIAL as default, falling back
   * to the playlist, the service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode sm = null;
    SharedPreferences defaultPrefs = getPrefs();

    if (defaultPrefs != null) {
      sm = Playlist.ShuffleMode.valueOf(defaultPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (sm == null) {
      if (playlist != null) {
        sm = playlist.shuffleMode;
      } else if (audioService != null) {
        sm = audioService.getShuffleMode();
      } else {
        sm = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return sm;
  }

  /**
   * Stores the first fully visible row as listIndex; NO_POSITION, returned when no row is fully
   * visible, is stored as 0. With a playlist, the player state name and the current track index
   * are stored too.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int firstCompletelyVisible =
          layoutManager.findFirstCompletelyVisibleItemPosition();
      int scrollPos = firstCompletelyVisible == RecyclerView.NO_POSITION ? 0 :
          firstCompletelyVisible;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", scrollPos);
          if (playlist != null) {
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

    if (showShareAction) {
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

    if (!needRefreshAction) {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    } else {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Replays a progress request that arrived before the menu existed.
      if (refreshPending) {
        showRefreshItem();
      }
    }

    return super.addCommonMenuItems(inflater, menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Runs each time the menu opens, checking the submenu entry that matches the stored mode;
    // repeat OFF and any unlisted mode select the off entry.
    MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
    if (shuffleMode != null) {
      SubMenu shuffleModeSubMenu = shuffleMode.getSubMenu();
      if (shuffleModeSubMenu != null) {
        int selectId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem modeMenuItem = shuffleModeSubMenu.findItem(selectId);
        if (modeMenuItem != null) {
          modeMenuItem.setChecked(true);
        }
      }
    }

    MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
    if (repeatMode != null) {
      SubMenu repeatModeSubMenu = repeatMode.getSubMenu();
      if (repeatModeSubMenu != null) {
        Playlist.RepeatMode rm = getRepeatMode();

        int selectId = R.id.repeat_mode_off;
        switch (rm) {
          case ONE_TRACK:
            selectId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            selectId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem modeMenuItem = repeatModeSubMenu.findItem(selectId);
        if (modeMenuItem != null) {
          modeMenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Handled items return true; when result stays false, including after the shuffle entries
    // change the mode, the superclass also gets the item.
    boolean result = false;

    switch (item.getItemId()) {
      case R.id.refresh:
        // The scroll position is saved before the manager expands the playlist, so the adapter
        // restores it when the new list arrives.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getString(R.string.Audio239938_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio239938");
        Analytics.logEvent("Audio", "Refresh", null);
        result = true;
        break;


      case R.id.share:
        // Share text: the service's now-playing text, unless it is the no_track placeholder, plus
        // the source for a URL item. Without a service track the playlist's current item goes
        // through buildListeningText, and if the text is still empty a title from
        // NowPlayingFormatter for selectedIndex is used.
        String listeningText = "";
        if (audioService != null && audioService.hasTrack()) {
          String nst = audioService.getNowPlayingText();
          if (nst != null && nst.length() > 0 &&
              !nst.equals(getString(R.string.no_track))) {
            listeningText = getString(R.string.listening_to, nst);
          }

          AudioItem ai = audioService.getCurrentItem();
          if (ai != null && ai.isUrl()) {
            if (listeningText.length() > 0) {
              listeningText += " ";
            }
            listeningText += ai.source;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem ai = playlist.getCurrentItem();

          listeningText = buildListeningText(ai);
        }

        if (listeningText.length() == 0) {
          listeningText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, selectedIndex));
        }

        Intent shareIntent =
            new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                             listeningText);
        startActivity(shareIntent);
        result = true;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        result = false;
        break;
      case R.id.repeat_mode_off:
        // Repeat modes change only when a playlist exists; otherwise result stays false and the
        // superclass handles the item.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        result = true;
        break;

      default:
        break;
    }
    if (result) {
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * True only when a service and a playlist exist and isSamePlaylist matches them; it decides
   * whether controls and broadcasts act on the service or only on the local list.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  @Override
  public final void populateContextMenu(final ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      // Set title and copy item options
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasPhone()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }

      // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
      // cancelled while queued or downloading (13) and deleted from it once there (19).
      if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
        // Without a bound cache service, CacheItem.empty() is consulted in place of a real entry.
        CacheItem cacheItem = audioCacheService != null
            ? audioCacheService.getItem(item.source) : CacheItem.empty();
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
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // The item id is the track index and the group id the action, as set in populateContextMenu;
    // an id of -1 goes to the superclass.
    int trackIndex = item.getItemId();
    int typeIndex = item.getGroupId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }

    switch (typeIndex) {
      case 1: // ringtone
        if (!ringtoneEnabled) {
          break;
        }

        // Setting a sound needs system-settings write access first and then storage permission.
        // With access already granted the storage step runs now; otherwise the settings prompt
        // runs, and onActivityResult continues with the storage step.
        if (canWriteSettings()) {
          requestWriteStoragePermission(1, trackIndex);
        } else {
          requestWriteSettingsPermission(1, trackIndex);
        }
        break;
      case 2: // notification sound
        if (!notificationSoundEnabled) {
          break;
        }

        if (canWriteSettings()) {
          requestWriteStoragePermission(2, trackIndex);
        } else {
          requestWriteSettingsPermission(2, trackIndex);
        }
        break;
      case 3: // alarm sound
        if (!alarmSoundEnabled) {
          break;
        }

        if (canWriteSettings()) {
          requestWriteStoragePermission(3, trackIndex);
        } else {
          requestWriteSettingsPermission(3, trackIndex);
        }
        break;
      case 4: // share
        if (!shareEnabled) {
          break;
        }

        // Builds share text for the long-pressed track, falling back to NowPlayingFormatter's
        // title when buildListeningText returns empty; a missing item or playlist shows an error
        // toast instead.
        Intent shareIntent = null;
        if (playlist != null) {
          AudioItem ai = playlist.getItem(trackIndex);
          if (ai != null) {
            String text = buildListeningText(ai);
            if (text.length() == 0) {
              text = getString(R.string.listening_to,
                  NowPlayingFormatter.getTitle(this, this.selectedIndex));
            }
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
        break;
      case 6: // track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // pendingInfoItem must be set before showDialog, because onPrepareDialog reads it to
            // start the fetch.
            pendingInfoItem = audioItem;
            showDialog(DIALOG_TRACK_GETTING_INFO);
          }
        }
        break;
      case 11: // download and play
        if (playlist != null) {
          AudioItem ai = playlist.getItem(trackIndex);
          if (ai != null && ai.isDownloadable()) {
            if (!ai.type.isLiveStream()) {
              Intent service = null;
              // Each PendingIntent gets its own request code from RequestCodes.next(); intents
              // that differ only in extras count as equal, so sharing a code with an earlier one
              // for another track would make them match.
              int requestCode = RequestCodes.next();
              // Immutable, as Android 12 and later require a mutability flag.
              int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                  ? PendingIntent.FLAG_IMMUTABLE : 0;

              Playlist tempPl = playlist;
              String title = ai.title;
              // Set up intent to fire upon completion
              service =
                  new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                      null, this, AudioService.class);
              service.putExtra(
                  "com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                  trackIndex);
              service.putExtra(
                  "com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE",
                  0);
              if (tempPl != null) {
                service.putExtra(
                    "com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID",
                    tempPl.id);
              }
              service.putExtra(
                  "com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio239938_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                service.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE",
                                 title);
              }

              // A PendingIntent for the manager's load intent, built by createLoadIntent for the
              // saved playlist file, travels inside the play intent under PLAYLIST_LOAD_INTENT.
              Intent loadIntent =
                  Audio239938_PlaylistManager.createLoadIntent(
                      this, "Audio239938_playlist.json");
              service.putExtra(
                  "com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(
                      this, RequestCodes.next(), loadIntent, flags));

              // Wrap the intent in pending intent
              PendingIntent pendingService =
                  PendingIntent.getService(
                      this, requestCode, service, flags);
              if (pendingService != null) {

                // With the cache service bound, the download is queued directly with the play
                // PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY true carries it to the
                // service.
                if (audioCacheService != null) {
                  // Register with cache service
                  audioCacheService.enqueueDownload(
                      ai.source, false, true, pendingService);
                } else {
                  // Just start download
                  Intent downloadIntent =
                      new Intent(
                          "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra(
                      "com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", ai.source);
                  downloadIntent.putExtra(
                      "com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                  downloadIntent.putExtra(
                      "com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingService);
                  startService(downloadIntent);
                }

                getEventName();
                getString(R.string.Audio239938_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239938");
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;
      case 12: // start download
        if (playlist != null) {
          AudioItem ai = playlist.getItem(trackIndex);
          if (ai != null && ai.isDownloadable()) {
            if (!ai.type.isLiveStream()) {
              // Download only: the same two routes, with AUTOPLAY false and no play intent.
              if (audioCacheService != null) {
                audioCacheService.download(ai.source);
              } else {
                Intent downloadIntent =
                    new Intent(
                        "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra(
                    "com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", ai.source);
                downloadIntent.putExtra(
                    "com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                startService(downloadIntent);

              }
            }
          }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service; there is no intent route here.
        if (playlist != null) {
          if (audioCacheService != null) {
            AudioItem ai = playlist.getItem(trackIndex);
            if (ai != null) {
              audioCacheService.cancelDownload(ai.source);
            }
          }
        }
        break;
      case 14:
        playTrack(trackIndex);
        getEventName();
        getString(R.string.Audio239938_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239938");
        break;
      case 15: // play
        playTrack(trackIndex);
        getEventName();
        getString(R.string.Audio239938_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239938");
        break;
      case 16: // pause
        // Pause, stop and rewind act on the playing track only when this playlist is the one the
        // service holds and the row is its current index.
        if (audioService != null && playlist != null) {
          boolean currentTrack = false;
          Playlist servicePlaylist = audioService.getPlaylist();
          if (playlist.isSamePlaylist(servicePlaylist)) {
            currentTrack = playlist.isCurrentIndex(trackIndex);
          }
          if (currentTrack) {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            String action = audioService.getPauseAction();
            Intent playIntent = new Intent(action, null, this, audioService.getClass());
            startService(playIntent);
          }
        }

        break;
      case 17: // stop
        if (audioService != null && playlist != null) {
          boolean currentTrack = false;
          Playlist servicePlaylist = audioService.getPlaylist();
          if (playlist.isSamePlaylist(servicePlaylist)) {
            currentTrack = playlist.isCurrentIndex(trackIndex);
          }
          if (currentTrack) {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
        }

        break;
      case 18: // rewind
        if (audioService != null && playlist != null) {
          boolean changed = false;
          boolean currentTrack = false;
          Playlist servicePlaylist = audioService.getPlaylist();
          if (playlist.isSamePlaylist(servicePlaylist)) {
            currentTrack = playlist.isCurrentIndex(trackIndex);
          }
          // The current track is sought to 0 and its stored position reset; any other track only
          // has its stored position reset, which needs the cache service. The rows are redrawn
          // when either happened.
          if (currentTrack) {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            audioService.seekTo(0);

            if (audioCacheService != null) {
              audioCacheService.setPlaybackPosition(
                  playlist.getSource(trackIndex), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setPlaybackPosition(
                playlist.getSource(trackIndex), 0);
            changed = true;
          }

          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19: // delete cached file
        if (playlist != null) {
          AudioItem ai = playlist.getItem(trackIndex);
          if (ai != null) {
            String fromUri = ai.source;
            if (audioCacheService != null) {
              audioCacheService.deleteDownload(fromUri);
            } else {
              Intent deleteIntent =
                  new Intent(
                      "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null,
                      getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra(
                  "com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", fromUri);
              startService(deleteIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Every recognized group ends here as consumed, even when its feature is disabled and nothing
    // was done.
    return true;
  }

  /**
   * Records the pending request, then asks for storage permission, first through an explanation
   * dialog when the platform says one should be shown, or sets the sound at once when permission
   * is already held. For example, type 2 with permission held calls setAsRingtone with
   * TYPE_NOTIFICATION and clears the pending fields.
   */
  private void requestWriteStoragePermission(final int requestType, final int trackIndex) {
    permissionRequestType = requestType;
    permissionRingtoneType = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Reads the field rather than the parameter, so the request code is whatever
                // request is pending when OK is tapped.
                ActivityCompat.requestPermissions(Audio239938.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  permissionRequestType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestType = -1;
                permissionRingtoneType = -1;
                break;
            }
          }
        };

        DialogInterface.OnCancelListener cListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestType = -1;
            permissionRingtoneType = -1;
          }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request), listener, cListener);
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          requestType);
      }
    } else {
      switch (requestType) {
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

      permissionRequestType = -1;
      permissionRingtoneType = -1;
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; dismissing with
   * back goes to the cancel listener.
   */
  private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cListener)
        .create()
        .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE_WRITE_STORAGE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        // Else, just ignore
        break;
      }
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        // Else, just ignore
        break;
      }
      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        // Else, just ignore
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    permissionRequestType = -1;
    permissionRingtoneType = -1;
  }

  /**
   * Explains the need, then opens the system page for this package's write-settings access with
   * REQUEST_CODE_WRITE_SETTINGS; a refusal or cancel drops the pending request.
   */
  private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
    permissionRequestType = requestType;
    permissionRingtoneType = trackIndex;

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + "com.dalvitix.dev18.hebrewaudiobible"));
            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
            // Handle returns in onActivityResult
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            permissionRequestType = -1;
            permissionRingtoneType = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        permissionRequestType = -1;
        permissionRingtoneType = -1;
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  /**
   * Before API 23, write access to system settings needs no runtime grant, so it counts as
   * granted.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  // Show info about the track for this AudioItem
  void showTrackInfo(final AudioItem item, final StreamMetadata sm) {
    infoTask = null;
    pendingInfoItem = null;

    if (handler != null) {
      handler.post(
          new Runnable() {

            @Override
            public void run() {
              removeDialog(DIALOG_TRACK_GETTING_INFO);

              // Compared by reference with StreamMetadata.empty(), which onPrepareDialog passes
              // for a stream URL already recorded in lastBadHtml.
              if (sm != null && sm != StreamMetadata.empty()) {
                String newline =
                    System.getProperty("line.separator");

                // Set title
                if (sm.getSongTitle().length() > 0) {
                  // Title and song title are joined with a blank line between them; for title
                  // Radio and song News, the text is Radio, an empty line, then News.
                  trackInfoTitle =
                      item.title + newline +
                          newline +
                          sm.getSongTitle();
                } else {
                  trackInfoTitle = item.title;
                }

                // Set live stream info
                String statusText = getString(sm.streamStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
                String listenerText =
                    getString(R.string.metadata_current_listeners,
                        sm.currentListeners, sm.uniqueListeners);
                String peakListenerText =
                    getString(R.string.metadata_peak_listeners,
                        sm.peakListeners);
                String maxListenerText =
                    getString(R.string.metadata_max_listeners,
                        sm.maxListeners);
                String bitrateText =
                    getString(R.string.metadata_bitrate,
                        sm.bitrate);
                // Five lines of stream statistics: online or offline from a non-zero streamStatus,
                // current and unique listeners, peak, maximum, and bitrate.
                trackInfoShoutcast = statusText + newline +
                    listenerText + newline +
                    peakListenerText + newline +
                    maxListenerText + newline +
                    bitrateText;
              } else {
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
              }

              // Set info
              trackInfoArtist = "";
              // Streams carry no tags here, so artist, album and year are blanked, and only the
              // title, the statistics block and the item's description show.
              trackInfoAlbum = "";
              trackInfoYear = "";

              // Set description
              trackInfoDescription = item.description;


              trackInfoScrollY = 0;

              showingTrackInfo = true;

              // Show dialog
              showDialog(DIALOG_TRACK_INFO);

              // The analytics label depends on whether the source differs from lastBadHtml.
              if (isNewTrackInfo(item.source)) {
                Analytics.logEvent("Audio", "Show Track Info", "Valid 7." +"html");
              } else {
                Analytics.logEvent("Audio", "Show Track Info", "Invalid 7." +"html");
              }
            }});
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
    // On the error path pendingInfoItem was already cleared, so no tags are stored on an item
    // there.
    if (pendingInfoItem != null) {
      pendingInfoItem.artist = trackInfoArtist;
      pendingInfoItem.album = trackInfoAlbum;
      pendingInfoItem.year = trackInfoYear;
    }
    infoTask = null;
    pendingInfoItem = null;
  }

  /**
   * Fills the info dialog's views from the track-info fields while the info is showing; the
   * dialog is refreshed this way each time it is prepared.
   */
  void refreshTrackInfoViews() {
    // Every section below follows one rule: a non-empty value shows its heading, divider and text,
    // and an empty or null one hides all three. Only the title always shows, falling back to
    // track_has_no_title.
    if (showingTrackInfo && trackInfoView != null) {
      TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
          textView.setText(trackInfoTitle);
        } else {
          String title = getString(R.string.track_has_no_title);
          textView.setText(title);
        }
      }

      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistHeading != null ) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumHeading != null ) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoDescription);
          textView.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Posted so the scroll happens after the new text is laid out; scrolling before layout
            // would be limited by the old content height.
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
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * True when the URI is non-null and differs from lastBadHtml. With lastBadHtml equal to the
   * given URI the result is false and onPrepareDialog skips the metadata fetch; a null URI also
   * gives false.
   */
  private boolean isNewTrackInfo(String fromUri) {
    boolean newTrackInfo = false;
    if (fromUri != null) {
      if (!fromUri.equals(lastBadHtml)) {
        newTrackInfo = true;
      }
    }
    return newTrackInfo;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info,
            null);

        android.support.v7.app.AlertDialog.Builder trackInfoDialogBuilder =
            new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView);
        trackInfoDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        });
        trackInfoDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = trackInfoDialogBuilder.create();
        break;

      case DIALOG_TRACK_GETTING_INFO:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                if (infoTask != null) {
                  infoTask.cancel(true);
                  infoTask = null;
                  pendingInfoItem = null;
                  // removeDialog forgets the managed dialog, so onCreateDialog runs again the next
                  // time this id is shown.
                  removeDialog(DIALOG_TRACK_GETTING_INFO);
                }
              }
            });

        dialog = progress;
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
      case DIALOG_TRACK_INFO:
        refreshTrackInfoViews();
        break;

      case DIALOG_TRACK_GETTING_INFO:
        if (pendingInfoItem != null) {
          final AudioItem ai = pendingInfoItem;
          if (ai.type.isLiveStream()) {
            // Live stream; get metadata
            if (isNewTrackInfo(ai.source)) {
              pendingInfoItem = ai;
              TrackLoadCallback callback = new TrackLoadCallback(this, ai);

              MetadataFetchTask task = new MetadataFetchTask(callback);
              infoTask = task;
              // The task runs in the background and reports through TrackLoadCallback, whose
              // success path calls showTrackInfo.
              task.execute(ai.source);
            } else {
              showTrackInfo(ai, StreamMetadata.empty());
            }

          } else {
            pendingInfoItem = ai;
            TrackMetadataCallback callback = new TrackMetadataCallback(this, ai);
            if (ai.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              infoTask = task;

              // Load from assets
              try {
                String assetFilename = ai.source;
                // Asset paths are relative to the playlist's folder when it has one; without a
                // loaded playlist there is no folder.
                String subfolder = playlist != null ? playlist.folder : null;
                if (subfolder != null && !"".equals(subfolder)) {
                  assetFilename = subfolder + "/" + assetFilename;
                }
                // openFd throws IOException for a missing asset and for one stored compressed in
                // the package.
                AssetFileDescriptor afd =
                    getAssets().openFd(assetFilename);

                task.execute(afd);
              } catch (IOException ie) {
                ie.printStackTrace();

                // Clearing the fetch state before posting means the error runnable shows the info
                // without storing tags on the item.
                infoTask = null;
                pendingInfoItem = null;
                if (handler != null) {
                  handler.post(new TrackInfoErrorRunnable(this, ai));
                }
              }
            } else {
              // Load from external storage
              FileInfoTask task = new FileInfoTask(callback);
              infoTask = task;

              task.execute(ai.source);
            }
          }
        } else {
          // With no item to fetch, a notifier is posted instead of starting a task.
          if (handler != null) {
            handler.post(new MetadataUnavailableNotifier(this));
          }

          Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
        break;

      default:
        break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (permissionRequestType != -1 &&
              permissionRingtoneType != -1) {
            requestWriteStoragePermission(permissionRequestType, permissionRingtoneType);
          }
        } else {
          permissionRequestType = -1;
          permissionRingtoneType = -1;
        }
        break;
      default:
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * A missing telephony manager counts as having a phone; PHONE_TYPE_NONE, as on devices without
   * telephony, counts as not.
   */
  private boolean hasPhone() {
    TelephonyManager telephonyManager =
        (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null ||
        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * External storage must be mounted. Streams cannot become a sound and a ringtone needs a phone;
   * otherwise SetRingtoneService is started with the item, the playlist folder and the sound type,
   * and reports back through broadcasts.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    // Check if external storage is available
    boolean canSave = false;
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      // We can read and write the storage
      canSave = true;
    } else {
      canSave = false;
    }

    if (canSave) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
          } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                             Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }

      } else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast
          .makeText(this,
              getString(R.string.unable_to_set_no_external_storage,
                  getTypeName(ringtoneType)), Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Throws for any type other than the three RingtoneManager constants; setAsRingtone is only
   * called with those three.
   */
  private String getTypeName(int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " +
            ringtoneType);
    }
  }

  /**
   * Builds "title (album, artist, year)" from the parts present, then appends the URI for remote
   * items. For title Intro, album Live and year 1999, the text is "Intro (Live, 1999)". Without a
   * title, the URI is used alone. A non-empty result is wrapped in the listening_to string.
   */
  private String buildListeningText(AudioItem item) {
    String listeningText = "";

    if (item != null) {
      String text = item.title;
      if (text != null && text.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean useAlbum = album != null && album.length() > 0;
        boolean useArtist = artist != null && artist.length() > 0;
        boolean useYear = year != null && year.length() > 0;

        if (useAlbum || useArtist || useYear) {
          text += " (";
          if (useAlbum) {
            text += album;
            if (useArtist) {
              text += ", " + artist;
            }
            if (useYear) {
              text += ", " + year;
            }
          } else {
            if (useArtist) {
              text += artist;
              if (useYear) {
                text += ", " + year;

              }
            } else {
              if (useYear) {
                text += year;
              }
            }
          }
          text += ")";
        }
        if (item.isUrl()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.source;
        }
        listeningText = text;
      } else {
        // An item with neither title nor source yields an empty string, and callers then fall back
        // to NowPlayingFormatter's title.
        String uri = item.source;
        if (uri != null && uri.length() > 0) {
          listeningText = item.source;
        }
      }
    }
    listeningText = listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
    return listeningText;
  }

  /** Callback from the click handlers for the buttons below display. */
  @Override
  public void onClick(final View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // The screen's playlist is handed to the service and its current index is played, or 0
          // without a playlist; unlike playTrack, the resume flag is left as it is.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent playIntent =
              new Intent(
                  audioService.getPlayAction(), null,
                  this, audioService.getClass());
          playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE",
              0);
          startService(playIntent);

          getEventName();
          getString(R.string.Audio239938_activity_title);
          Analytics.logEvent("Audio", "Play", "Audio239938");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          String action = audioService.getPauseAction();
          Intent playIntent = new Intent(action, null, this, audioService.getClass());
          startService(playIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        final Playlist.ShuffleMode sm = getShuffleMode();

        if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        final Playlist.RepeatMode rm = getRepeatMode();

        switch (rm) {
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
  }

  /**
   * Expands the refresh item's action view when the menu has it; otherwise records refreshPending
   * for onCreateOptionsMenu to replay.
   */
  private void showRefreshItem() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshPending = false;
    } else {
      refreshPending = true;
    }
  }

  private void hideRefreshItem() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshPending = false;
  }

  /**
   * Rebuilds the control bar from the service, doing nothing when the layout has no seek bar.
   * Without a service on this playlist the bar resets to the idle state; otherwise the seek bar
   * takes the track's duration and position, the title is refreshed when allowed, a one-second
   * progress update is scheduled while playing, and the seek listener is attached.
   */
  private void refreshPlaybackUi() {
    int seekPos = -1;
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    if (audioService == null || !isPlayingCurrentPlaylist()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      startTitleBlink();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }

      return;
    }

    seekBar.setEnabled(true);

    if (!audioService.hasTrack()) {
      seekBar.setProgress(0);
    } else {
      seekBar.setMax(audioService.getDuration());
      // The service text replaces the title only when the title view was reset, no text is
      // recorded, or the title shows no_track, so an error message from a broadcast is not
      // overwritten.
      if (trackTitleView == null || statusText == null ||
          statusText.equals(getString(R.string.no_track))) {
        String title = audioService.getNowPlayingText();
        setTrackTitle(title);
      }
      seekPos = audioService.getCurrentPosition();

      // A position of -1 shows as 0:00; the duration below follows the same rule.
      if (seekPos != -1) {
        seekBar.setProgress(seekPos);

        String currentTimeText = TimeFormatter.format(seekPos);
        setCurrentTimeText(currentTimeText);
      } else {
        seekBar.setProgress(0);

        setCurrentTimeText("0:00");
      }

      int totalTime = audioService.getDuration();
      if (totalTime != -1) {
        String totalTimeText = TimeFormatter.format(totalTime);
        setTotalTimeText(totalTimeText);
      } else {
        setTotalTimeText("0:00");
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }

    seekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {

          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

    // Update play/pause buttons
    updatePlayPauseButtons(audioService.isPlaying());
  }

  /** Periodically updates the progress bar. */
  private Runnable progressUpdater =
      new Runnable() {

        @Override
        public final void run() {
          if (audioService != null) {
            if (seekBar != null) {
              int seekPosition = audioService.getCurrentPosition();
              if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);

                String currentTimeText = TimeFormatter.format(seekPosition);
                setCurrentTimeText(currentTimeText);
              } else {
                seekBar.setProgress(seekPosition);

                setCurrentTimeText("0:00");
              }

              if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
              }
            }
          }
        }
      };

  /**
   * Starts the manager's LOAD action for the saved playlist file with maxAgeMs as the
   * MAX_AGE_MILLISECS extra; success arrives as PLAYLIST_LOADED, and failure as
   * PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver answers with expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMs) {
    /*
    load playlist through the playlist manager
     */
    Intent managerIntent =
        new Intent(
            "com.dalvitix.dev18.hebrewaudiobible.Audio239938.PlaylistManager.action.LOAD", null,
            this, Audio239938_PlaylistManager.class);
    managerIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                           "Audio239938_playlist.json");
    managerIntent.putExtra(
        "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
    startService(managerIntent);
  }

  private void savePlaylist() {
    /*
    save playlist using manager
     */
    Intent managerIntent =
        new Intent(
            "com.dalvitix.dev18.hebrewaudiobible.Audio239938.PlaylistManager.action.SAVE", null,
            this, Audio239938_PlaylistManager.class);
    managerIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                           "Audio239938_playlist.json");
    // The playlist is published through the manager's static slot before the service starts, since
    // the intent carries only the file name.
    Audio239938_PlaylistManager.setCurrentPlaylist(playlist);
    startService(managerIntent);
  }

  // Hands the new playlist to the service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist) {
    // With no service playlist, newPlaylist is simply handed over. When the service holds a
    // different playlist that is not the same as newPlaylist, nothing changes. Otherwise, unless
    // the service holds exactly our current playlist, the current index is carried over: the
    // service's index if it still points at the playing item, else that item's index in
    // newPlaylist, found by item then by source. For example, with the service index at -1 and the
    // playing item at index 6 of the new list, 6 becomes current.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.validate();
        if (!servicePlaylist.isIdenticalTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfSource(currentItem.source);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getPlayerState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * The pause button shows only while the service is playing this playlist, and the play button
   * otherwise, so exactly one of the two is visible when both exist.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {

    boolean updatePlayPauseButtons = isPlaying && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      if (updatePlayPauseButtons) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (updatePlayPauseButtons) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SHUFFLE only retints the current drawable with activeColor; every other mode resets the
   * shuffle drawable with inactiveColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode sm) {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (sm) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat
   * drawable and differ in tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode rm) {
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      switch (rm) {
        case OFF:
          repeatImage.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatImage.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatImage.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

          repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatImage.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  
  /**
   * The toast is created once with empty text and then reused, so each new message replaces the
   * previous one.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * statusText is updated even when no title view exists, since refreshPlaybackUi and the
   * broadcast handlers decide from it.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Stops the blink timer and leaves the current-time view visible; it does nothing while that
   * view has not been looked up yet.
   */
  private void startTitleBlink() {
    if (blinkTimer != null) {
      if (currentTimeView != null) {
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Each tick shows or hides the current-time view and flips blinkVisible, giving the blink
   * started while paused.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  /**
   * Every broadcast is ignored unless the service is playing this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
        String playbackStateText =
            intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
        intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a PlaybackState name; valueOf throws for anything else.
        AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(playbackStateText);

        switch (newState) {
          case Stopped:
            // Reset the progress
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            startTitleBlink();

            // A stopped track blanks the title, unless the title already shows no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            startTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            startTitleBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }

            break;
          default:
            break;
        }

        // After any state change all rows are redrawn so they reflect the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPos = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);

          String currentTimeText = TimeFormatter.format(seekPos);
          setCurrentTimeText(currentTimeText);
        }
      } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");

        // Empty text shows no_track; while the service is stopped, new text is blanked unless the
        // title already shows no_track.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else {
          // Check if playback stopped
          if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              // Ignore the new text
              nowPlaying = "";
            }
          }
        }
        setTrackTitle(nowPlaying);
      } else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
        // No actions at this time
      } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Redraws every row on any of the four cache broadcasts registered in onStart.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      if (recyclerView != null && recyclerView.getAdapter() != null) {
        recyclerView.getAdapter().notifyDataSetChanged();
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
   * Applies the manager's results. A loaded or expanded playlist replaces the local one and takes
   * the stored modes; NOT_LOADED triggers an expansion; among errors, only ERROR_EXPANDING hides
   * refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.dalvitix.dev18.hebrewaudiobible.Audio239938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        boolean updateService = true;
        // Decided against the old playlist before it is replaced: the service gets the new list
        // only if it exists and holds no playlist or the same one as before.
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist pl = Audio239938_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // The loaded playlist, now carrying the stored modes, is sent back to the manager to be
          // saved.
          savePlaylist();

          // Swap out playlist if necessary
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          refreshPlaybackUi();
          // A paused service on this playlist starts the time blink, as in onServiceConnected.
          if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // No action at this time

      } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // swap out playlist if necessary
        boolean updateService = true;
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist pl = Audio239938_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Swap out playlist if necessary
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // Progress is hidden even when the manager had no playlist to hand over.
        hideRefreshItem();
      } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239938.PlaylistManager.broadcast.ERROR".equals(action)) {
        String ps = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
        // The STATUS extra must name a PlaylistStatus constant or be absent; valueOf throws for
        // any other text.
        PlaylistStatus status = ps != null ?
            PlaylistStatus.valueOf(ps) : null;
        if (status != null) {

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
   * Reconciles each track's cache entry with the files on disk and with the playback state in the
   * background, returning true when any entry changed so onPostExecute redraws the rows. It reads
   * the playlist and both services through its activity field.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio239938 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean isSomethingDifferent = false;
      Playlist pl = activity.playlist;

      if (pl != null && activity.audioCacheService != null) {
        // Cache and auto-download settings are read once per run.
        boolean cacheEnabled = CacheSettings.isEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = playing ? activity.audioService.getCurrentItem() :
              AudioItem.empty();
          int numTracks = activity.playlist.size();

          // The loop stops early once the task is cancelled.
          for (int i = 0; i < numTracks && !isCancelled(); i++) {
            AudioItem ai = activity.playlist.getItem(i);
            if (ai != null) {
              String uri = ai.source;

              // currentItem is AudioItem.empty() when the service plays another playlist, so
              // no track counts as current.
              boolean isCurrentItem = ai.isSameItem(currentItem);

              if (activity.audioCacheService.isLoaded(uri)) {
                CacheItem ci =
                    activity.audioCacheService.getItem(uri);
                if (ci.saved) {
                  // A file counts as available only when caching is enabled, the entry has a
                  // non-empty file name and the file at getPath exists; a saved entry failing any
                  // of these is marked unsaved.
                  boolean fileAvailable = cacheEnabled &&
                      activity.audioCacheService != null &&
                      ci.fileName != null &&
                      ci.fileName.length() > 0 &&
                      (new File(
                          activity.audioCacheService.getPath(
                              uri))).exists();

                  if (!fileAvailable) {
                    activity.audioCacheService.setSaved(uri, false);
                    isSomethingDifferent = true;
                  }
                } else if (ci.state ==
                    CacheItem.CacheState.DOWNLOADED) {
                  // A finished download becomes saved when its file exists; otherwise it drops
                  // back to READY.
                  boolean fileAvailable = cacheEnabled &&
                      activity.audioCacheService != null &&
                      ci.fileName != null &&
                      ci.fileName.length() > 0 &&
                      (new File(
                          activity.audioCacheService.getPath(
                              uri))).exists();

                  if (fileAvailable) {
                    activity.audioCacheService.setSaved(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(
                        uri, CacheItem.CacheState.READY);
                  }

                  isSomethingDifferent = true;
                }

                CacheItem.CacheState cs = ci.state;
                // With auto-download on, a queued, downloadable, non-stream track is started; a
                // track marked playing or streaming that is not the service's current item is set
                // to STOPPED.
                if (autoDownload &&
                    cs == CacheItem.CacheState.QUEUED) {
                  // Check if we forgot to download

                  if (ai.isDownloadable()) {
                    // Add to cache
                    if (!ai.type.isLiveStream()) {
                      activity.audioCacheService.download(ai.source);
                    }
                  }
                } else if ((cs == CacheItem.CacheState.PLAYING ||
                    cs == CacheItem.CacheState.STREAMING)) {
                  if (!playing || !isCurrentItem) {
                    activity.audioCacheService.setStatus(
                        uri, CacheItem.CacheState.STOPPED);
                    isSomethingDifferent = true;
                  }
                }
              }

              // The current item's entry mirrors the service: STREAMING or PLAYING while playing,
              // PAUSED while paused.
              if (playing && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    // Streaming
                    activity.audioCacheService.setStatus(
                        uri, CacheItem.CacheState.STREAMING);
                    isSomethingDifferent = true;
                  } else {
                    // Playing
                    activity.audioCacheService.setStatus(
                        uri, CacheItem.CacheState.PLAYING);
                    isSomethingDifferent = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(
                      uri, CacheItem.CacheState.PAUSED);
                  isSomethingDifferent = true;
                }
              }
            }
          }
        } else {
          // No need to check for status; nothing updating it
          int numTracks = activity.playlist.size();

          for (int i = 0; i < numTracks && !isCancelled(); i++) {
            AudioItem ai = activity.playlist.getItem(i);
            if (ai == null) {
              continue;
            }

            String uri = ai.source;
            if (activity.audioCacheService.isLoaded(uri)) {
              CacheItem ci = activity.audioCacheService.getItem(uri);
              if (ci.saved) {
                boolean fileAvailable = cacheEnabled &&
                    activity.audioCacheService != null &&
                    ci.fileName != null &&
                    ci.fileName.length() > 0 &&
                    (new File(
                        activity.audioCacheService.getPath(
                            uri))).exists();

                if (!fileAvailable) {
                  activity.audioCacheService.setSaved(uri, false);
                  isSomethingDifferent = true;
                }
              } else if (ci.state ==
                  CacheItem.CacheState.DOWNLOADED) {

                boolean fileAvailable = cacheEnabled &&
                    activity.audioCacheService != null &&
                    ci.fileName != null &&
                    ci.fileName.length() > 0 &&
                    (new File(
                        activity.audioCacheService.getPath(
                            uri))).exists();

                if (fileAvailable) {
                  activity.audioCacheService.setSaved(uri, true);
                } else {
                  activity.audioCacheService.setStatus(
                      uri, CacheItem.CacheState.READY);
                }

                isSomethingDifferent = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService audioCacheService = activity.audioCacheService;
      }

      return new Boolean(isSomethingDifferent);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Rows are redrawn only for a run that was not cancelled and changed something.
      boolean isSomethingDifferent = (Boolean)result;

      if (!isCancelled() && isSomethingDifferent &&
          activity.recyclerView != null) {
        RecyclerView.Adapter adapter =
            activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * An object to prompt for track information without metadata when encountering an error retrieving
   * and processing it.
   */
  static final class TrackInfoErrorRunnable implements Runnable {

    final Audio239938 activity;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio239938 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void run() {
      // Removes the progress dialog, blanks the fields and refreshes any info view still showing,
      // then fills only the title and description before showing the info dialog.
      activity.removeDialog(DIALOG_TRACK_GETTING_INFO);
      activity.clearTrackInfo();
      activity.refreshTrackInfoViews();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.applyTrackInfo();

      activity.showingTrackInfo = true;
      activity.showDialog(DIALOG_TRACK_INFO);
      Analytics.logEvent("Audio", "Show Track Info",
          "Error (AssetFileDescriptor)");
    }
  }

  /**
   * An object for being notified on track metadata being retrieved, to then display track information.
   */
  static final class TrackLoadCallback implements MetadataFetchTask.ResultListener {

    final Audio239938 activity;
    final AudioItem item;

    TrackLoadCallback(Audio239938 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata metadata) {
      // showTrackInfo posts the dialog work to the handler, so this may run on any thread.
      activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int status) {
      // Only these two status codes keep the URL in lastBadHtml. Any other error is
      // dropped without notifying the activity.
      if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST
          || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
        activity.lastBadHtml = url;
      }
    }
  }

  /**
   * An object for being notified on reading track metadata, to then display the results.
   */
  static final class TrackMetadataCallback implements MetadataCallback {

    final Audio239938 activity;
    final AudioItem item;

    TrackMetadataCallback(Audio239938 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
      // The progress dialog is removed first. Null metadata leaves artist, album and year blank,
      // and applyTrackInfo then stores them on the item for the share text.
      activity.removeDialog(DIALOG_TRACK_GETTING_INFO);
      activity.clearTrackInfo();
      activity.trackInfoTitle = item.title;

      if (metadata != null) {
        activity.trackInfoArtist = metadata.artist;
        activity.trackInfoAlbum = metadata.album;
        activity.trackInfoYear = metadata.year;
      } else {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
      }

      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.applyTrackInfo();

      // Every field is set before showDialog(DIALOG_TRACK_INFO) is called, so the dialog gets this
      // track's values.
      activity.showingTrackInfo = true;
      activity.refreshTrackInfoViews();
      activity.showDialog(DIALOG_TRACK_INFO);
      Analytics.logEvent("Audio", "Show Track Info",
          "MediaMetadata");
    }
  }
}
