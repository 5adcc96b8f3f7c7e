/*
 * Shows one audio playlist screen: a track list, player controls and a seek bar. A bound playback
 * service does the playing, a bound cache service handles downloads, and a playlist manager
 * service loads, expands and saves the playlist file. onCreate either builds the playlist straight
 * from resource arrays or asks the manager to load it. onStart binds both services and registers
 * the local broadcast receivers, and onStop undoes each of those steps. Results come back through
 * the ServiceConnection callbacks and the receivers, which replace the shared playlist field and
 * refresh the adapter and control views. Row context menus set sounds, share, manage downloads and
 * open a track-info dialog filled by background metadata tasks.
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
 * Handles clicks on every control button itself and takes the adapter's row-selection and
 * context-menu callbacks. The base activity supplies menus, ads and the lifecycle hooks overridden
 * below.
 */
public class Audio41103 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  private static boolean firstRun = true;
  /**
   * Static, so every instance of this screen shares one state object; checkActivityState hands it
   * to its check together with the label "none".
   */
  private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

  /**
   * Set only when applyColors(int, int) receives a background other than -1, and then applied to
   * the controls layout.
   */
  private int controlsBackgroundColor;
  /**
   * Holds the last text passed to setTrackTitle, even when the title view could not be found. It
   * is saved across recreation and compared with the no_track string to decide whether the title
   * may be overwritten.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set from bindService's return value in onStart, so it is true as soon as the bind is accepted,
   * before the connection arrives. onStop unbinds on that basis.
   */
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * A running cache sync task, if any. onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheTask;

  /**
   * Inflated by onCreateDialog for dialog 2. prepareTrackInfoDialog and onSaveInstanceState look
   * up its child views, so it stays null until that dialog has been created once.
   */
  private View trackInfoView;
  /**
   * The dialog-2 texts and scroll offset below are written by the fetch callbacks and saved in
   * onSaveInstanceState, so a recreated activity can refill the dialog without fetching again.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose details are being fetched for the progress dialog (id 3). A non-null value
   * means a fetch is pending; updateTrackInfoViews and showTrackInfo clear it when the fetch ends.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * URL of the last stream whose status-page fetch failed with one of the two errors handled in
   * TrackInfoResultListener.onError. isNewBadHtml compares against it, so that stream is shown
   * with empty metadata instead of being fetched again.
   */
  volatile String lastBadHtml;

  /**
   * True when Playlist.isExpandable reports that the resource arrays need expanding. In that case
   * the playlist comes from the manager service and is saved again in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Read by onServiceConnected and refreshAdapter. When it is set and no autoPlayTrack is waiting,
   * track 0 is started once both the service and the playlist exist.
   */
  private boolean playPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean configRetained;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item whose action view is expanded as the progress animation. It is null
   * until the options menu is created, and stays null when refresh is not offered.
   */
  private MenuItem refreshItem;
  /**
   * Records a request to start the refresh animation made before refreshItem existed.
   * onCreateOptionsMenu starts the animation once the item is there.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog (id 2) is meant to be visible. prepareTrackInfoDialog fills
   * views only while it is set, so every path must set it before calling showDialog(2).
   */
  boolean showingTrackInfo;

  private Playlist playlist;
  private TrackInfoLoader cacheHandle;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Passed to NowPlayingFormatter.getTitle as the fallback for share text when no title can be
   * built from the service or the playlist.
   */
  int selectedIndex = -1;
  /**
   * The sound request (1 ringtone, 2 notification, 3 alarm) and its track while a permission
   * prompt or the settings screen is open. -1 means nothing is pending. Both are saved across
   * recreation.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Replaced by applyColors, which derives it from the toolbar theme or takes a given color. It
   * tints the active controls, and secondaryColor tints the inactive shuffle and repeat states.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBound becomes true in onServiceConnected; bindRequested becomes true once bindService
   * has been called. onStart checks both so it never binds twice, and onStop unbinds when either
   * is set, even if the connection never arrived.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Each flag gates one context-menu entry in populateContextMenu and the matching handler in
   * onContextItemSelected.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareOptionEnabled = true;
  /**
   * Flipped on every blinker tick; it decides whether the next tick shows or hides the
   * current-time text.
   */
  private boolean timeBlinkOn = false;
  /**
   * Created on the thread that builds the activity, so posted runnables run there. showTrackInfo
   * and the fetch error paths rely on this to touch views.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured once in onCreate.
   */
  private int rotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once when
   * both the service and the playlist are ready, then reset to -1 so it does not fire again on a
   * later reconnect.
   */
  private int autoPlayTrack = -1;

  /**
   * The binder is expected to be a ServiceBinder. Its serviceReference may yield null, which is why
   * every use below re-checks audioService while serviceBound is already true.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // Read through the binder's reference. Whatever it yields, updateControls runs next, and it
      // shows the empty "no track" state when audioService is null or the service plays another
      // playlist.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      updateControls();
      isProgressLogged();
      // A service paused on this screen's playlist makes the current time blink, the same cue the
      // Paused broadcast gives.
      if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }

      if (playlist != null && audioService != null) {
        Playlist currentAudioServicePlaylist = audioService.getPlaylist();
        if (currentAudioServicePlaylist != null && currentAudioServicePlaylist.size() != 0) {
          // When the service already holds this playlist, the screen adopts the service's
          // instance, so both share one current index and one set of modes.
          if (playlist.isSamePlaylist(currentAudioServicePlaylist)) {
            playlist = currentAudioServicePlaylist;
            audioService.startPosition = 0;
            audioService.setResumePlayback(isCacheRefreshEnabled());
            isCacheRefreshEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(currentAudioServicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePlayback(isCacheRefreshEnabled());
        }
        isCacheRefreshEnabled();

        // The requested track starts only when the service is stopped, or paused on a different
        // playlist. For example, if the service is playing and autoPlayTrack is 2, nothing starts,
        // but the request is still cleared.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || (audioService.isPaused()
                  && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          playPending = false;
        } else if (playPending) {
          playTrack(0);
          playPending = false;
        }
      }

      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // cacheServiceBound was already set from bindService's result in onStart. Here it is set
      // again once the connection really exists.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      // The current cache file is set before this screen's own cache file name is passed to
      // mergeAndDeleteCache.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDeleteCache("Audio41103_cache.dat");
      isCacheRefreshEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // Clears the flag and cacheHandle. cacheService keeps its last reference.
      cacheHandle = null;
      isCacheRefreshEnabled();
    }
  };

  /**
   * Each tick flips currentTimeView between visible and invisible, so the time flashes while
   * playback is paused. A tick does nothing until setCurrentTime has looked the view up.
   */
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (timeBlinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeBlinkOn = !timeBlinkOn;
      }
    }
  });

  /**
   * Updates the seek bar and time text from the service and reposts itself every 1000 ms only
   * while the service reports playing, so the loop ends by itself on pause or stop. updateControls
   * starts it.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // A position of -1 means the service has none; the time then reads "0:00".
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(formatTime(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        isProgressLogged();
      }
    }
  };

  @Override
  protected final boolean checkActivityState() { return activityState.check(this, "none"); }

  @Override
  public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

  @Override
  protected final String getActivityTitle() { return getString(R.string.Audio41103_activity_title); }

  @Override
  protected final void setContentLayout() { setContentView(R.layout.audio_main); }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio41103_activity_title);

    // The controls layout is inflated into the stub. With NO_ID the inflated root keeps the id
    // from its own layout instead of taking one from the stub.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
    // Cached buttons are reused. updatePlayButtons fills these fields lazily too, so either path
    // may run first.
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
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The layout manager is kept in a field because savePlaybackState reads the first visible row
    // from it and refreshAdapter scrolls it back.
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    // This local shadows the field of the same name. It becomes true only when a pending
    // track-info fetch item was saved, while the field restores whether the result dialog was
    // showing. Both are read below to choose the load age.
    boolean showingTrackInfo = false;

    // The keys read here are the ones onSaveInstanceState writes. The restored status text is
    // pushed back into the title view straight away.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null) {
        showingTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      this.pendingRequestType = savedInstanceState.getInt("PendingPermissionType", -1);
      this.pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
    }

    Intent intentThatStartedActivity = getIntent();
    // The extra is read only on a fresh start. After recreation savedInstanceState is non-null, so
    // autoPlayTrack stays -1 and a rotation does not start the track again.
    if (intentThatStartedActivity != null && savedInstanceState == null) {
      this.autoPlayTrack = intentThatStartedActivity.getIntExtra("AutoPlayTrack", -1);
      intentThatStartedActivity.getBooleanExtra("fromNotification", false);
    }

    this.playPending = false;
    // When the manager is not already loading or expanding this playlist, the screen decides here
    // how to get it. Otherwise it only reflects the manager's progress and waits for its
    // broadcast.
    if (!Audio41103_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio41103_track_types, R.array.Audio41103_track_files);
      if (this.playlistExpandable)
      {
        // An expandable playlist is loaded from its saved file. The maximum age is 86400000 ms (24
        // hours), or 0 when a track-info dialog or fetch is being restored. PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED comes back to PlaylistManagerReceiver.
        this.needRefreshAction = true;
        boolean noTrackInfo = !this.showingTrackInfo && !showingTrackInfo;
        requestPlaylistLoad(noTrackInfo ? 86400000L : 0L);
      }
      else
      {
        // A plain playlist is built at once from the four resource arrays, with the stored shuffle
        // and repeat modes and this class as owner, and refreshAdapter shows it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio41103/playlist_351664_214224_41103";
        Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio41103_track_files,
                R.array.Audio41103_track_titles, R.array.Audio41103_track_descriptions,
                R.array.Audio41103_track_types);
        tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.ownerClass = getClass().getName();
        this.playlist = tracks.build();
        refreshAdapter();
      }
    }
    else
    {
      // On a fresh start the expandable flag is worked out again, because nothing was restored.
      // startRefreshAnimation only records the request when the menu does not exist yet.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio41103_track_types, R.array.Audio41103_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Audio41103_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Stream 3 is the platform's music stream, so the hardware volume keys change media volume on
    // this screen.
    setVolumeControlStream(3);
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 asks applyColors to take its colors from the toolbar theme.
    applyColors(-1);
  }

  /**
   * A color of -1 means "take the active color of the toolbar theme"; any other value is used as
   * given. If the theme cannot be resolved (id 0) and -1 was passed, primaryColor keeps its
   * earlier value.
   */
  private void applyColors(int color) {
    if (color == -1) {
      int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        this.primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, themeId));
      }
    } else {
      this.primaryColor = color;
    }
    // secondaryColor starts equal to primaryColor and becomes the theme's inactive color when a
    // toolbar theme resolves. Play, pause, previous, next and the time and title texts then take
    // the primary color, and shuffle and repeat take the secondary one.
    this.secondaryColor = this.primaryColor;
    int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, themeId), this.primaryColor);
    }
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleText = (TextView) findViewById(R.id.track_title);
    if (trackTitleText != null) {
      trackTitleText.setTextColor(this.primaryColor);
    }
    TextView currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(this.primaryColor);
    }
    ImageView prevIcon = (ImageView) findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = (ImageView) findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(this.primaryColor);
    }
  }

  /**
   * A backgroundColor of -1 keeps the current background. The control color goes on to
   * applyColors, where -1 again means "use the theme".
   */
  @Override
  protected final void applyColors(int backgroundColor, int controlColor) {
    if (backgroundColor != -1) {
      controlsBackgroundColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyColors(controlColor);
  }

  /**
   * Gives "audio_event".
   */
  private static String getEventKey() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Starts the connections for the visible period; onStop undoes each step. updateControls at the
   * end shows the empty state until onServiceConnected refreshes it.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;
      // BIND_AUTO_CREATE creates the playback service if it is not running. The bind intent
      // carries the START action and player type 0.
      Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is kept in a field so onStop can unregister exactly that one. A null field
    // means not registered, which also keeps onStart from registering twice.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
      }
    }

    if (this.ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
      }
    }

    if (this.playlistManagerReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio41103.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41103.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41103.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
      }
    }
    // The cache service is started so that downloads outlive this screen, and bound to take
    // its requests; its broadcasts refresh the rows, which show each track's cache state.
    if (!cacheServiceBound) {
      Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
      startService(cacheIntent);
      // cacheServiceBound takes bindService's result, so onStop unbinds whenever the bind was
      // accepted, even if onServiceConnected never ran.
      cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioCacheServiceReceiver == null) {
      IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      this.broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
    }
    updateControls();
  }

  /**
   * Only an expandable playlist is refreshed on return from the stopped state. If the manager's
   * status is EXPANDED, the playlist is expanded again; if it is SAVED, the saved file is loaded
   * with the 24-hour maximum age. Other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Audio41103_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        requestPlaylistLoad(86400000L);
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
   * Each time the screen leaves the foreground, the list position, the player state and the
   * current track are saved. configRetained is cleared here.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    this.configRetained = false;
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  /**
   * The playlist is saved only when it is expandable and the manager is not already saving or
   * expanding it.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio41103_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // bindRequested covers a bind that was asked for but never connected; it must still be undone.
    if (this.serviceBound || this.bindRequested)
    {
      unbindService(this.playbackConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }

    if (audioCacheServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    // Dropping the cached title view makes the next updateControls take the now-playing text from
    // the service again, because it rewrites the title when trackTitleView is null. The seek bar
    // is looked up again there as well.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * Cancels a pending track-info fetch so its callbacks find no item, then drops the service
   * reference and stops the blinker before the base teardown.
   */
  @Override
  protected void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;

    this.audioService = null;
    this.timeBlinker.stop();
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Everything here is read back in onCreate. The dialog's scroll offset is written only while it
   * shows and has a scroll view; otherwise the restore default of 0 applies.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putInt("PendingPermissionType", this.pendingRequestType);
    outState.putInt("PendingPermissionTrack", this.pendingTrackIndex);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Asks the manager service to rebuild the playlist from the resource arrays. A fresh playlist
   * holding the id, modes and owner is set on the manager first, and the track arrays go as
   * resource ids in the intent. SAVE_AFTER_EXPANDING makes the manager save the result, and
   * PLAYLIST_EXPANDED or ERROR ends the refresh animation.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41103.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41103_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio41103/playlist_351664_214224_41103";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClass = getClass().getName();
    Audio41103_PlaylistManager.setPlaylist(expander.build());
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41103_track_files);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41103_track_titles);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41103_track_descriptions);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41103_track_types);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41103_playlist.json");
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on the first call and otherwise only swaps in the current playlist.
   */
  private void refreshAdapter()
  {
    if (this.recyclerView == null) { return;
    }
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio41103));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    // "listIndex" lives in the activity's own preferences from getPreferences, not in the shared
    // file used by prefs() for the modes. savePlaybackState writes it.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int pos = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(pos);
      }
    }

    // The same start rules as in onServiceConnected. Whichever of the service connection and the
    // playlist arrives last starts the pending track. For example, if the playlist loads after the
    // service is bound, autoPlayTrack is played from here.
    if ((this.playlist != null) && (this.audioService != null)) {
      if (this.autoPlayTrack >= 0)
      {
        boolean mediaPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!mediaPlaying))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
        this.playPending = false;
      }
      else if (this.playPending) {
        boolean mediaPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!mediaPlaying))) {
          playTrack(0);
        }
        this.playPending = false;
      }
    }
  }

  @Override
  public final void onTrackSelected(int selectedIndex)
  {
    // A negative index selects nothing.
    if (selectedIndex < 0) { return;
    }
    playTrack(selectedIndex);

    getEventKey();
    getString(R.string.Audio41103_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio41103");
  }

  /**
   * The playlist's current index is set before anything is checked, so it moves even when no
   * service is bound yet. Playback needs an adapter item at that index and a service.
   */
  private void playTrack(int trackIndex)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    if ((selectedItem != null) && (this.audioService != null))
    {
      // The service gets this playlist with start position 0 and resume off. startService keeps
      // the service running beyond the binding.
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setResumePlayback(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Clearing the cached title view makes updateControls take the now-playing text from the
      // service.
      this.trackTitleView = null;
      // If the connection is gone, the same play intent is used to bind again, and
      // onServiceConnected refreshes the controls.
      if (!this.serviceBound) {
        this.bindRequested = true;
        bindService(intent, playbackConnection, BIND_AUTO_CREATE);
      } else {
        updateControls();
      }
    }
  }

  /**
   * A named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. Any code that opens the
   * same name reads the same values.
   */
  private SharedPreferences prefs()
  {
    return getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service, the local playlist and the icon, then stores its name with a
   * synchronous commit. A null or empty toastText shows nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences prefs = prefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  /**
   * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
   * reshuffled only when there is no local playlist or hasSameItems reports a difference, so a
   * list with the same items is not shuffled a second time.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist audioServicePlaylist = null;
    if (this.audioService != null) {
      audioServicePlaylist = this.audioService.getPlaylist();
    }
    if (audioServicePlaylist != null)
    {
      audioServicePlaylist.shuffleMode = mode;
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!audioServicePlaylist.hasSameItems(this.playlist)))) {
        audioServicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences prefs = prefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  /**
   * The stored name wins, and OFF is the default when none is stored. valueOf throws
   * IllegalArgumentException for a stored name that matches no constant.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode r = null;
    SharedPreferences prefs = prefs();
    if (prefs != null)
    {
      String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      r = Playlist.RepeatMode.valueOf(modeName);
    }
    if (r == null)
    {
      if (this.playlist != null)
      {
        r = this.playlist.repeatMode;
      }
      else if (this.audioService != null)
      {
        r = this.audioService.getRepeatMode();
      }
      else
      {
        r = Playlist.RepeatMode.OFF;
      }
    }
    return r;
  }

  /**
   * Same rules as getRepeatMode, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode r = null;
    SharedPreferences prefs = prefs();
    if (prefs != null)
    {
      String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      r = Playlist.ShuffleMode.valueOf(modeName);
    }
    if (r == null)
    {
      if (this.playlist != null)
      {
        r = this.playlist.shuffleMode;
      }
      else if (this.audioService != null)
      {
        r = this.audioService.getShuffleMode();
      }
      else
      {
        r = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return r;
  }

  /**
   * Saves the first fully visible row as "listIndex". NO_POSITION (-1), as with an empty list,
   * becomes 0. With a playlist it also saves the player state's name and the current index, all in
   * one synchronous commit.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == RecyclerView.NO_POSITION) {
        pos = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", pos);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Share is pinned to the action bar when enabled and removed otherwise. Refresh is kept only
   * when needRefreshAction is set, and a deferred refresh animation starts as soon as the item
   * exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareOptionEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (this.needRefreshAction) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The base class adds its shared items, and its result is returned.
    return super.addCommonMenuItems(inflater, menu);
  }

  /**
   * Runs each time the menu opens, so the checked submenu entries always match the stored modes.
   * Any repeat mode outside the three cases checks "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null)
    {
      SubMenu subMenu = shuffleModeItem.getSubMenu();
      if (subMenu != null)
      {
        int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = subMenu.findItem(id);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null)
    {
      SubMenu subMenu = repeatModeItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        int id;
        switch (mode) {
          case OFF:
          default:
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }
        MenuItem item = subMenu.findItem(id);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Items that set handled here stop at this method. The others go on to the base class,
    // including the shuffle items, which leave handled false.
    boolean handled = false;
    int id = item.getItemId();
    switch (id)
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // The list position is saved before the playlist is rebuilt, and refreshAdapter later
      // scrolls back to it.
      case R.id.refresh:
      {
        savePlaybackState();
        expandPlaylist();

        String key = getEventKey();
        String label = getString(R.string.Audio41103_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio41103");
        Analytics.logEvent("Audio", "Refresh", null);
        handled = true;
        break;
      }

      // The repeat items act only when a playlist exists; otherwise the base class gets the item.
      case R.id.repeat_mode_all:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.share:
      {
        String text = "";
        // With a loaded track the text is "listening_to" filled with the now-playing title, unless
        // that title is empty or equals no_track, followed by a space and the source when it is a
        // web URI.
        if ((this.audioService != null) && (this.audioService.hasTrack()))
        {
          String title = this.audioService.getNowPlayingText();
          if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
          {
            text = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = this.audioService.getCurrentItem();
          if ((currentItem != null) && (currentItem.isUrl())) {
            if (text.length() > 0) {
              text += ' ';
            }
            text = text + currentItem.source;
          }
        }
        else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
        {
          AudioItem currentItem = this.playlist.getCurrentItem();
          text = getListeningToText(currentItem);
        }
        // When both paths give nothing, the title comes from NowPlayingFormatter for
        // selectedIndex.
        if (text.length() == 0) {
          text = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, this.selectedIndex));
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", text);
        startActivity(intent);
        handled = true;
        break;
      }

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.stop:
        if (this.audioService != null)
        {
          Intent intent = new Intent(this.audioService.getStopAction(), null,
                  this, this.audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * True only when both exist and the service's playlist isSamePlaylist as this screen's. Controls
   * and broadcasts use it to ignore playback of another playlist.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * The menu item id is the row position and the group id picks the action: 6 info, 1 ringtone, 2
   * notification sound, 3 alarm sound, 4 share. An invalid position gives an empty menu.
   */
  @Override
  public final void populateContextMenu(ContextMenu menu, int position) {
    if (this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem item = this.playlist.getItem(position);
      // A null item gets the generic header and no info entry.
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs a device that can make calls.
      if (this.ringtoneEnabled && isPhoneCapable()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
      // cancelled while queued or downloading (13) and deleted from it once there (19).
      if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
        // Before the cache service connects, an empty CacheItem is used, so the download entries
        // are offered.
        CacheItem cacheItem = this.cacheService != null ? this.cacheService.getItem(item.source) : CacheItem.empty();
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

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // Item IDs are track positions set in populateContextMenu, and group IDs select the
    // action. An itemId of -1 goes to super.
    if (itemId != -1) {
      int groupId = item.getGroupId();
      // Group 6 is handled below: the item is stored and progress dialog 3 is shown, whose
      // onPrepareDialog starts the fetch.
      if (groupId != 6) {
        Intent intent = null;
        boolean changed = false;
        switch (groupId) {
          // For the three sound groups, the system-settings permission is checked first. Without
          // it the settings prompt opens and the request waits in pendingRequestType and
          // pendingTrackIndex; with it, requestAudioAs moves on to the storage permission.
          case 1:
            if (this.ringtoneEnabled) {
              if (canWriteSettings()) {
                requestAudioAs(1, itemId);
                break;
              }
              requestWriteSettings(1, itemId);
            }
            break;
          case 2:
            if (this.notificationEnabled) {
              if (canWriteSettings()) {
                requestAudioAs(2, itemId);
                break;
              }
              requestWriteSettings(2, itemId);
            }
            break;
          case 3:
            if (this.alarmEnabled) {
              if (canWriteSettings()) {
                requestAudioAs(3, itemId);
                break;
              }
              requestWriteSettings(3, itemId);
            }
            break;
          case 4:
            // Shares the chosen row's text, with the same NowPlayingFormatter fallback the options
            // menu uses. A missing item or playlist gives an error toast instead.
            if (this.shareEnabled) {
              if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                  String text = getListeningToText(selected);
                  String shareText = text.length() == 0
                          ? getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, this.selectedIndex)) : text;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (intent != null) {
                startActivity(intent);
              }
            }
            break;
          default:
            switch (groupId) {
              case 11:
                if (this.playlist != null) {
                  AudioItem selected = this.playlist.getItem(itemId);
                  if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                    // Play and reload PendingIntents get separate request codes. Without
                    // FLAG_UPDATE_CURRENT, a PendingIntent with the same code and an equal intent
                    // would be reused instead of being kept apart. Both are immutable, as Android 12
                    // and later require a mutability flag.
                    int requestCode = RequestCodes.next();
                    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                    // The play intent carries the track index, player type 0, the playlist id, the
                    // manager's action prefix, any title and a pending intent that loads this
                    // screen's playlist file.
                    Playlist currentPlaylist = this.playlist;
                    String title = selected.title;
                    Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                      playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio41103_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                      playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio41103_PlaylistManager.createLoadIntent(this, "Audio41103_playlist.json");
                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, flags);
                    // With the cache service bound, the download is queued directly with the play
                    // intent. Otherwise the same request goes out as a DOWNLOAD intent with
                    // AUTOPLAY set, which starts the service.
                    if (service != null) {
                      if (this.cacheService != null) {
                        this.cacheService.enqueueDownload(selected.source, false, true, service);
                      } else {
                        Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", selected.source);
                        downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", service);
                        startService(downloadIntent);
                      }
                      getEventKey();
                      getString(R.string.Audio41103_activity_title);
                      Analytics.logEvent("Audio", "Play", "Audio41103");
                    } else {
                      // A null PendingIntent leaves only this toast.
                      Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                  }
                }
                break;
              case 12:
                if (this.playlist != null) {
                  AudioItem selected = this.playlist.getItem(itemId);
                  if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                    // Downloads without playing, directly or through a DOWNLOAD intent with
                    // AUTOPLAY false.
                    if (this.cacheService != null) {
                      this.cacheService.download(selected.source);
                    } else {
                      Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", selected.source);
                      downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                      startService(downloadIntent);
                    }
                  }
                }
                break;
              case 13:
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (this.playlist != null && this.cacheService != null) {
                  AudioItem selected = this.playlist.getItem(itemId);
                  if (selected != null) {
                    this.cacheService.cancelDownload(selected.source);
                  }
                }
                break;
              // Groups 14 and 15 both start the track and log a play event.
              case 14:
                playTrack(itemId);
                getEventKey();
                getString(R.string.Audio41103_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41103");
                break;
              case 15:
                playTrack(itemId);
                getEventKey();
                getString(R.string.Audio41103_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41103");
                break;
              case 16:
                // Pausing acts only when this row is the current track of the playlist the service
                // is playing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setResumePlayback(false);
                  startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
              case 17:
                // Stopping has the same condition as group 16.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setResumePlayback(false);
                  startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
              case 18:
                // Rewinds a row. For the service's current track, playback seeks to 0 and the
                // stored cache position is reset. For any other row only the stored position is
                // reset, which needs the cache service. For example, row 3 while the service plays
                // row 5 resets row 3's stored position and redraws the list.
                if (this.audioService != null && this.playlist != null) {
                  if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumePlayback(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                      this.cacheService.setPlaybackPosition(this.playlist.getSource(itemId), 0);
                    }
                    changed = true;
                  } else if (this.cacheService != null) {
                    this.cacheService.setPlaybackPosition(this.playlist.getSource(itemId), 0);
                    changed = true;
                  }
                  if (changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                    }
                  }
                }
                break;
              case 19:
                // Deletes the downloaded file, directly or through a DELETE intent.
                if (this.playlist != null) {
                  AudioItem selected = this.playlist.getItem(itemId);
                  if (selected != null) {
                    if (this.cacheService != null) {
                      this.cacheService.deleteDownload(selected.source);
                    } else {
                      Intent deleteIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
                              null, getApplicationContext(), AudioCacheService.class);
                      deleteIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", selected.source);
                      startService(deleteIntent);
                    }
                  }
                }
                break;
              // Unknown groups go to the base class.
              default:
                return super.onContextItemSelected(item);
            }
            break;
        }
      } else if (this.playlist != null) {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null) {
          selected.type.isLiveStream();
          this.trackInfoItem = selected;
          showDialog(3);
        }
      }
      // Every handled group consumes the event, as does group 6 even without a playlist.
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Second step of setting a sound. The pending fields are filled first so a later permission
   * result can find the track. The request type (1 to 3) doubles as the permission request code,
   * which onRequestPermissionsResult maps back.
   */
  private void requestAudioAs(int requestType, int trackIndex) {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    // While the storage permission is missing, the request either waits on the rationale dialog or
    // goes straight to the system prompt, and the pending fields stay set.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    // The positive button asks for the permission and keeps the pending request.
                    // Negative and any other value drop it.
                    switch (which) {
                      case DialogInterface.BUTTON_NEGATIVE:
                        Audio41103.this.pendingRequestType = -1;
                        Audio41103.this.pendingTrackIndex = -1;
                        break;
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio41103.this,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                Audio41103.this.pendingRequestType);
                        break;
                      default:
                        Audio41103.this.pendingRequestType = -1;
                        Audio41103.this.pendingTrackIndex = -1;
                        break;
                    }
                  }
                }, new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                    Audio41103.this.pendingRequestType = -1;
                    Audio41103.this.pendingTrackIndex = -1;
                  }
                });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
      return;
    }
    // With permission already granted the sound is set at once. Alarm request 3 becomes sound type
    // 4, the value getTypeLabel accepts for alarms.
    switch (requestType) {
      case 1:
        setAudioAs(trackIndex, 1);
        break;
      case 2:
        setAudioAs(trackIndex, 2);
        break;
      case 3:
        setAudioAs(trackIndex, 4);
        break;
      default:
        break;
    }
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * OK and Cancel share one listener, which tells them apart by the button value. Dismissing by
   * back or outside touch goes to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Request codes 1 to 3 come from requestAudioAs. When the first result is granted, the pending
   * track is set with the mapped type (3 becomes 4). The pending fields are cleared for every
   * code, including codes passed on to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAudioAs(pendingTrackIndex, 1);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAudioAs(pendingTrackIndex, 2);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAudioAs(pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Opens the system screen where the user allows this package to change settings. The result
   * comes back under request code 50 in onActivityResult, which resumes through requestAudioAs.
   * The pending fields stay set until then unless the dialog is declined.
   */
  private void requestWriteSettings(int requestType, int trackIndex) {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    Audio41103.this.pendingRequestType = -1;
                    Audio41103.this.pendingTrackIndex = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                    Audio41103.this.startActivityForResult(intent, 50);
                    break;
                  default:
                    Audio41103.this.pendingRequestType = -1;
                    Audio41103.this.pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                Audio41103.this.pendingRequestType = -1;
                Audio41103.this.pendingTrackIndex = -1;
              }
            });
  }

  /**
   * Before API 23 there is no per-app check to make, so true.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Shows stream details for a live stream. The work is posted to handler, so the callback may
   * come from any thread and views are still touched on the handler's thread. The task and item
   * are cleared first, which ends the fetch.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          // Metadata is compared with StreamMetadata.empty() by reference. A song title turns the
          // heading into the item title, two line separators and the song title.
          if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String newLine = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
              Audio41103.this.trackInfoTitle = (item.title + newLine + newLine + metadata.getSongTitle());
            } else {
              Audio41103.this.trackInfoTitle = item.title;
            }
            // The status block is online or offline by whether streamStatus is non-zero, then
            // current and unique listeners, peak, maximum and bitrate, each on its own line.
            Audio41103.this.trackInfoShoutcast = (getString(
                metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(
                R.string.metadata_current_listeners, metadata.currentListeners,
                metadata.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners,
                metadata.peakListeners) + newLine + getString(R.string.metadata_max_listeners,
                metadata.maxListeners) + newLine + getString(R.string.metadata_bitrate,
                metadata.bitrate));
          } else {
            Audio41103.this.trackInfoTitle = item.title;
            Audio41103.this.trackInfoShoutcast = "";
          }
          Audio41103.this.trackInfoArtist = "";
          Audio41103.this.trackInfoAlbum = "";
          Audio41103.this.trackInfoYear = "";
          Audio41103.this.trackInfoDescription = item.description;
          Audio41103.this.trackInfoScrollY = 0;
          // Must be set before showDialog(2), because onPrepareDialog fills the view only while it
          // is true.
          Audio41103.this.showingTrackInfo = true;
          showDialog(2);
          // The analytics label depends on isNewBadHtml for the item's source.
          if (isNewBadHtml(item.source)) {
            Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
            return;
          }
          Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
        }
      });
    }
  }

  /**
   * True for a non-null URL that differs from lastBadHtml. A null URL gives false; with
   * lastBadHtml null, any non-null URL gives true.
   */
  private boolean isNewBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Managed dialogs: this runs once per id until removeDialog, and onPrepareDialog runs before
   * every showing. Id 2 is the info dialog, whose OK and cancel both clear showingTrackInfo. Id 3
   * is the indeterminate progress shown while details are fetched.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                  @Override
                  public final void onClick(DialogInterface di, int which)
                  {
                    Audio41103.this.showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                  @Override
                  public final void onCancel(DialogInterface dialogInterface)
                  {
                    Audio41103.this.showingTrackInfo = false;
                  }
                })
                .create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        String msg = getString(R.string.getting_track_info);
        progressDialog.setMessage(msg);
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface di) {
            // Cancelling while a fetch runs interrupts the task and removes the dialog, so the
            // next showDialog(3) builds a fresh one and starts a new fetch.
            if (Audio41103.this.trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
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
  void updateTrackInfoViews() {
    if (trackInfoItem != null) {
      trackInfoItem.artist = trackInfoArtist;
      trackInfoItem.album = trackInfoAlbum;
      trackInfoItem.year = trackInfoYear;
    }
    trackInfoTask = null;
    trackInfoItem = null;
  }

  /**
   * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
   * is refreshed this way each time it is prepared.
   */
  void prepareTrackInfoDialog() {
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      final TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
      if (titleView != null) {
        // An empty or null title shows track_has_no_title.
        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
          titleView.setText(this.trackInfoTitle);
        } else {
          titleView.setText(getString(R.string.track_has_no_title));
        }
      }

      View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

      // Artist, album, year, stream status and description each show their heading, divider and
      // text only when the text is non-empty; otherwise all three are GONE.
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(this.trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }

      View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
      View albumLine = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null) {
          albumText.setText(this.trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (albumText != null) {
          albumText.setVisibility(View.GONE);
        }
      }

      View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
      View yearLine = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null) {
          yearText.setText(this.trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (yearText != null) {
          yearText.setVisibility(View.GONE);
        }
      }

      View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null) {
          shoutcastText.setText(this.trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcastText != null) {
          shoutcastText.setVisibility(View.GONE);
        }
      }

      View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
          descriptionText.setText(this.trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          final ScrollView scrollView =
              (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // The saved offset is applied in a posted runnable, after the description text has
            // been set. It is restored only when a description is shown.
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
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
        if (descriptionText != null) {
          descriptionText.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Id 2 refills the info view. Id 3 starts a new fetch every time it is shown, chosen by the kind
   * of item stored in trackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      prepareTrackInfoDialog();
    } else if (id == 3) {
      final AudioItem audioItem = this.trackInfoItem;
      if (audioItem != null) {
        // A live stream whose URL is not the last bad one gets a MetadataFetchTask. A known bad
        // URL skips the fetch and shows the item with empty metadata at once.
        if (audioItem.type.isLiveStream()) {
          if (isNewBadHtml(audioItem.source)) {
            this.trackInfoItem = audioItem;
            MetadataFetchTask.ResultListener listener = new TrackInfoResultListener(this, audioItem);
            MetadataFetchTask task = new MetadataFetchTask(listener);
            this.trackInfoTask = task;
            task.execute(new String[]{audioItem.source});
            return;
          }
          showTrackInfo(audioItem, StreamMetadata.empty());
          return;
        }
        this.trackInfoItem = audioItem;
        MetadataCallback listener = new TrackInfoMetadataCallback(this, audioItem);
        // An asset is read through an opened file descriptor by AssetInfoTask, and any other
        // source goes to FileInfoTask. Both report to TrackInfoMetadataCallback.
        if (audioItem.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(listener);
          this.trackInfoTask = task;
          try {
            String fullPath = audioItem.source;
            // Asset paths are relative to the playlist's folder when one is set, for example
            // folder "a" and uri "x.mp3" give "a/x.mp3". A playlist not yet loaded gives no folder.
            String audioFolder = this.playlist != null ? this.playlist.folder : null;
            if ((audioFolder != null) && (!"".equals(audioFolder))) {
              fullPath = audioFolder + '/' + fullPath;
            }
            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            if (this.handler != null) {
              this.handler.post(new TrackInfoErrorRunnable(this, audioItem));
            }
            return;
          }
        }
        FileInfoTask task = new FileInfoTask(listener);
        this.trackInfoTask = task;
        task.execute(new String[]{audioItem.source});
        return;
      }
      // With no item, a posted runnable removes the progress dialog and shows a toast.
      if (this.handler != null) {
        this.handler.post(new UnableToGetInfoRunnable(this));
      }
      Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  @Override
  protected void onActivityResult(int reqCode, int resultCode, Intent data) {
    // Request 50 returns from the settings screen. If the permission is now given and a request is
    // pending, it continues with the storage step. Otherwise the request is dropped, as when the
    // user comes back without granting.
    if (reqCode == 50) {
      if (canWriteSettings()) {
        if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
          requestAudioAs(pendingRequestType, pendingTrackIndex);
        }
      } else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(reqCode, resultCode, data);
  }

  private boolean isPhoneCapable() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as phone-capable; PHONE_TYPE_NONE does not.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Needs external storage in the "mounted" state. Live streams are refused, and a ringtone (type
   * 1) is refused on a device that cannot make calls.
   */
  private void setAudioAs(int trackIndex, int type) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      AudioItem item = null;
      if (this.playlist != null)
      {
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        }
        if (item != null)
        {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
          }
          else
          {
            if ((!isPhoneCapable()) && (type == 1))
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
              return;
            }
            // SetRingtoneService receives the item, the playlist folder and the sound type, and
            // reports back through the RINGTONE_SET and ERROR broadcasts.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM",
                    item);
            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER",
                    this.playlist.folder);
            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE",
                    type);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Accepts only the sound types 1, 2 and 4. Any other value, including request code 3, throws
   * IllegalArgumentException.
   */
  private String getTypeLabel(int type)
  {
    String typeStr;
    switch (type)
    {
      case 1:
        typeStr = getString(R.string.ringtone);
        break;
      case 2:
        typeStr = getString(R.string.notification_sound);
        break;
      case 4:
        typeStr = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeStr;
  }

  /**
   * Example: title "Intro", album "Vol 1", no artist or year gives "Intro (Vol 1)", followed by "
   * " and the URI when the item has a web URI. An untitled item shows its URI alone, and a null
   * item gives an empty string. A non-empty result is wrapped in the listening_to text.
   */
  private String getListeningToText(AudioItem item) {
    String trackTitle = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Details follow the title in brackets in the order album, artist, year, separated by
        // commas. For example, artist "A" and year "2001" with no album give "T (A, 2001)".
        if ((hasAlbum || hasArtist || hasYear)) {
          String details = title + " (";
          if (hasAlbum) {
            details += album;
            if (hasArtist) {
              details += ", " + artist;
            }
            if (hasYear) {
              details += ", " + year;
            }
          } else if (hasArtist) {
            details += artist;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasYear) {
            details += year;
          }
          details += ')';
          title = details;
        }
        boolean hasUrl = item.isUrl();
        if (hasUrl) {
          String url = item.source;
          if (title.length() > 0) {
            title += ' ';
          }
          title += url;
        }
        trackTitle = title;
      } else {
        String uri = item.source;
        if ((uri != null) && (uri.length() > 0)) {
          trackTitle = item.source;
        }
      }
    }
    return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands the service this playlist and starts it at the playlist's current index, or at
      // 0 without a playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          int trackIndex = 0;
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, Audio41103.this, audioService.getClass());
          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          }
          intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
          startService(intent);

          Audio41103.getEventKey();
          Audio41103.this.getString(R.string.Audio41103_activity_title);
          Analytics.logEvent("Audio", "Play", "Audio41103");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, Audio41103.this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, Audio41103.this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // Previous and next go to the service while it plays this playlist. Otherwise only the
        // local current index moves and the list is redrawn to show it.
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, Audio41103.this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, Audio41103.this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
        // each step.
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
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Expands the refresh item's action view. If the menu does not exist yet, the request is kept in
   * startProgressWhenReady for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the action view if there is one, and drops any deferred start.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * The seek bar is looked up on every call because onStop drops it. When the service is missing
   * or plays another playlist, every control is reset to the "no track" state and the rows are
   * redrawn.
   */
  private void updateControls()
  {
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if ((this.audioService == null) || (!isPlayingPlaylist())) {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        this.seekBar.setEnabled(true);
        // The seek bar's maximum is the track's duration, so progress is in the same units the
        // service reports positions in.
        if (this.audioService.hasTrack()) {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when the view is not cached, no status is set, or the
          // status is no_track. Error and now-playing texts set by broadcasts therefore survive
          // later refreshes.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getCurrentPosition();
          if (position != -1) {
            this.seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            this.seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = this.audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }
        // A new listener is set on each refresh. A user drag seeks the service only while it plays
        // this playlist, but the time text follows the drag either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if ((fromUser) && (audioService != null)) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(formatTime(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updatePlayButtons(this.audioService.isPlaying());
      }
    }
  }

  /**
   * The manager loads the saved playlist file if it is no older than maxAge and answers with a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void requestPlaylistLoad(long maxAge)
  {
    Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41103.PlaylistManager.action.LOAD", null, this, Audio41103_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41103_playlist.json");
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41103.PlaylistManager.action.SAVE", null, this, Audio41103_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41103_playlist.json");
    // The manager takes the playlist from its static field, so it must be set before the service
    // is started.
    Audio41103_PlaylistManager.setPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * The pause button shows only while playing this playlist. Exactly one of play and pause is
   * visible once both are found.
   */
  private void updatePlayButtons(boolean playing) {
    boolean showPause;
    if (playing && isPlayingPlaylist()) {
      showPause = true;
    } else {
      showPause = false;
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
        // SHUFFLE only re-tints with the primary color and keeps whatever drawable is already
        // shown.
        case SHUFFLE:
          button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
          return;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
        // ONE_TRACK is the only mode with its own drawable. ALL_TRACKS differs from OFF only by
        // its primary tint.
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
          return;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
          return;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Reuses one Toast, replacing its text on each call. Null or empty text shows nothing.
   */
  private void showToast(String text) {
    if ((text != null) && (text.length() > 0)) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }

  /**
   * These setters look their views up once and cache them. A missing view silently skips the
   * update.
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

  private void setTrackTitle(String text) {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  /**
   * The blinker is stopped only once currentTimeView is known, and the text is forced visible so
   * it never stays hidden mid-blink.
   */
  private void stopTimeBlink() {
    if (this.timeBlinker != null && this.currentTimeView != null) {
      this.timeBlinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * True only with a cache service and a non-empty URI whose cache path exists on disk.
   */
  private boolean isCachedFileExists(String uri) {
    return this.cacheService != null && uri != null && uri.length() > 0
            && new File(this.cacheService.getPath(uri)).exists();
  }

  private static String formatTime(int position) {
    return TimeFormatter.format(position);
  }

  private void resetSeekBar() {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void startTimeBlink() {
    if (this.timeBlinker != null) {
      this.timeBlinker.start();
    }
  }

  // Carries the current track position over from the service's playlist to a freshly loaded one.
  private void syncServicePlaylist(Playlist loaded) {
    // When the service's playlist is identical to this screen's, only the player state is copied.
    // A different playlist that is not the same one as the loaded list is left in place, and the
    // method returns without handing over the loaded list.
    if (this.audioService != null && loaded != null) {
      Playlist current = this.audioService.getPlaylist();
      if (current != null) {
        Playlist.validate();
        if (!current.isIdenticalTo(this.playlist)) {
          if (!current.isSamePlaylist(loaded)) {
            return;
          }
          // The service playlist's index is kept while it still points at the service's current
          // item. Otherwise the item is looked up in the loaded list, first as an item, then by
          // source. For example, index -1 and a current item whose source sits at position 6 of
          // the loaded list give index 6.
          int index = current.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem item = this.audioService.getCurrentItem();
            if (item != null) {
              index = loaded.indexOf(item);
              if (index == -1) {
                index = loaded.indexOfSource(item.source);
              }
            } else {
              index = -1;
            }
          }
          // Only a valid index is applied, so a track missing from the loaded list leaves the
          // loaded list's own current index.
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        loaded.playerState = this.audioService.getPlayerState();
      }
      this.audioService.setPlaylist(loaded);
      this.audioService.startPosition = 0;
    }
  }

  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  private static boolean isControlsRefreshNeeded() {
    return true;
  }

  private static boolean isProgressLogged() {
    return false;
  }

  private static boolean isNowPlayingLogged() {
    return true;
  }

  private static boolean isCacheRefreshEnabled() {
    return false;
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected void onUserLeaveHint() {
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
   * The manager reports here on loading, expanding, saving and errors. The loaded playlist is
   * taken from the manager's static field.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dalvitix.dev18.hebrewaudiobible.Audio41103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Whether the service uses this screen's playlist is decided before the field is replaced,
        // by comparing against the old playlist. A service with no playlist counts as using it.
        boolean serviceUsesPlaylist = true;
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          serviceUsesPlaylist = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audio41103_PlaylistManager.getPlaylist();
        if (loaded != null) {
          // The stored modes overwrite those read from the file. The playlist is then synced to
          // the service, shown and saved again with them.
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIcons();
          savePlaylist();
          if (serviceUsesPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          isControlsRefreshNeeded();
          updateControls();
          isProgressLogged();
          if (audioService != null && isPlayingPlaylist()
                  && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
          isCacheRefreshEnabled();
        }
        return;
      }
      // When the saved file could not be loaded, the playlist is rebuilt from the resource arrays.
      if ("com.dalvitix.dev18.hebrewaudiobible.Audio41103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      if ("com.dalvitix.dev18.hebrewaudiobible.Audio41103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Expansion takes the same steps as loading but does not save, because expandPlaylist
        // asked the manager to save afterwards. It also ends the refresh animation.
        boolean serviceUsesPlaylist = true;
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          serviceUsesPlaylist = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audio41103_PlaylistManager.getPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIcons();
          if (serviceUsesPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          isCacheRefreshEnabled();
        }
        stopRefreshAnimation();
        return;
      }
      // PLAYLIST_SAVED takes no action. For ERROR, the status extra names a PlaylistStatus, and
      // only ERROR_EXPANDING stops the refresh animation. valueOf throws for an unknown name.
      if (!"com.dalvitix.dev18.hebrewaudiobible.Audio41103.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.dalvitix.dev18.hebrewaudiobible.Audio41103.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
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

  /**
   * Every cache broadcast (status change, downloaded, deleted, loaded) redraws all rows, which
   * show each track's cache state.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      isCacheRefreshEnabled();
      if (recyclerView != null && recyclerView.getAdapter() != null) {
        recyclerView.getAdapter().notifyDataSetChanged();
      }
    }
  }

  /**
   * Every broadcast is ignored unless the service is playing this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
        intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
        // The state extra is parsed with valueOf, which throws when it is missing or unknown.
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing shows the new title and the pause button and resets the time. Stopped resets
          // the bar and blanks any title other than no_track. Playing refreshes every control.
          // Paused switches to the play button and blinks the time.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayButtons(false);
            stopTimeBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            isControlsRefreshNeeded();
            updateControls();
            updatePlayButtons(true);
            stopTimeBlink();
            break;
          case Paused:
            updatePlayButtons(false);
            startTimeBlink();
            break;
          default:
            break;
        }
        // Rows are redrawn after every state change so their play marks follow.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // The position extra defaults to 0 when missing.
      if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(formatTime(position));
          return;
        }
        isProgressLogged();
        return;
      }
      if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        isNowPlayingLogged();
        String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. A stopped service with a real title already shown blanks
        // the title instead.
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped
                  && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      // TRACK_CHANGED takes no action. An error message replaces the title.
      if (!"com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)
              && "com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before the task runs, because every callback reads the activity through it.
     */
    Audio41103 activity;

    @Override
    protected final void onPostExecute(Object result) {
      // The list is redrawn only when the background pass changed something and the task was not
      // cancelled.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      // Needs a playlist and the cache service. A saved track whose file is gone, or whose caching
      // is disabled, is marked unsaved. A DOWNLOADED track becomes saved if its file exists and
      // READY otherwise.
      if (currentPlaylist != null && activity.cacheService != null) {
        boolean cacheEnabled = CacheSettings.isEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.source;
              boolean isCurrent = track.isSameItem(current);
              // Only tracks the cache service has loaded are reconciled; the loop stops early once
              // the task is cancelled.
              if (activity.cacheService.isLoaded(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.saved) {
                  if (!(cacheEnabled && activity.isCachedFileExists(uri))) {
                    activity.cacheService.setSaved(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && activity.isCachedFileExists(uri)) {
                    activity.cacheService.setSaved(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.READY);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // With auto-download on, QUEUED downloadable tracks start downloading. A track
                // still marked PLAYING or STREAMING that is not the service's current one becomes
                // STOPPED.
                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                  if (track.isDownloadable() && !track.type.isLiveStream()) {
                    activity.cacheService.download(track.source);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                        && (!playingThis || !isCurrent)) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track takes STREAMING, PLAYING or PAUSED from the service. A stopped
              // service leaves its state untouched. For example, a paused service marks its track
              // PAUSED and reports a change.
              if (playingThis && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        } else {
          // Without a playback service only the saved and downloaded states are reconciled, by the
          // same rules as above.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.source;
              if (activity.cacheService.isLoaded(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.saved) {
                  if (cacheEnabled && activity.isCachedFileExists(uri)) {
                    continue;
                  }
                  activity.cacheService.setSaved(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && activity.isCachedFileExists(uri)) {
                    activity.cacheService.setSaved(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.READY);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }
  }

  final class TrackInfoErrorRunnable implements Runnable {
      final Audio41103 activity;
      final AudioItem item;

      /**
       * Posted when an asset could not be opened: it shows the info dialog with the item's own
       * title and description.
       */
      TrackInfoErrorRunnable(Audio41103 activity, AudioItem item) { this.activity = activity; this.item = item; }

      @Override
      public final void run() {
          // dismiss the latent progress dialog
          activity.removeDialog(3);

          activity.clearTrackInfo();
          activity.prepareTrackInfoDialog();

          // Audio items already have titles and descriptions
          activity.trackInfoTitle = item.title;
          activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
          activity.trackInfoShoutcast = "";
          activity.trackInfoDescription = item.description;
          // updateTrackInfoViews copies the emptied artist, album and year onto the pending item
          // and ends the fetch. showingTrackInfo must be true before showDialog(2) so
          // onPrepareDialog fills the view.
          activity.updateTrackInfoViews();
          activity.showingTrackInfo = true;
          activity.showDialog(2);
          Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
      }
  }

  /**
   * A listener for TrackMetadata
   */
  static final class TrackInfoMetadataCallback implements MetadataCallback {
      final Audio41103 activity;
      final AudioItem item;

      TrackInfoMetadataCallback(Audio41103 activity, AudioItem item) { this.activity = activity; this.item = item; }

      @Override
      public final void onMetadataLoaded(TrackMetadata md) {

          // dismiss the latent progress dialog
          activity.removeDialog(3);

          activity.clearTrackInfo();

          // Audio items already have titles and descriptions
          activity.trackInfoTitle = item.title;

          // fill the info dialog from the metadata
          if (md != null) {
              // Missing metadata leaves artist, album and year empty.
              activity.trackInfoArtist = md.artist;
              activity.trackInfoAlbum = md.album;
              activity.trackInfoYear = md.year;
          } else {
              activity.trackInfoArtist =     activity.trackInfoAlbum =    activity.trackInfoYear = "";
          }
          activity.trackInfoShoutcast = "";
          activity.trackInfoDescription = item.description;
          // Copies the tags onto the item, so later shares include them. For example, artist "A"
          // and year "2001" make the share read "T (A, 2001)".
          activity.updateTrackInfoViews();
          activity.showingTrackInfo = true;
          activity.prepareTrackInfoDialog();
          activity.showDialog(2);
          Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
      }
  }

  /**
   * A listener for StreamMetadata
   */
  static final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
      final Audio41103 activity;
      final AudioItem item;

      TrackInfoResultListener(Audio41103 activity, AudioItem item) {
          this.activity = activity;
          this.item = item;
      }

      @Override
      public final void onSuccess(StreamMetadata metadata) {
          // showTrackInfo posts to the activity's handler, so this may be called from the fetch
          // task's thread.
          activity.showTrackInfo(item, metadata);
      }

      @Override
      public final void onError(String url, int status) {
          // Only statuses -3 and -1 keep the stream's URL in lastBadHtml; other statuses change
          // nothing here.
          if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
              // make the URL available to other methods
              activity.lastBadHtml = url;
          }
      }
  }

  /**
   * Posted when no item was stored for the fetch: it removes the progress dialog and shows a
   * toast.
   */
  final class UnableToGetInfoRunnable implements Runnable {
      final Audio41103 activity;

      UnableToGetInfoRunnable(Audio41103 activity) { this.activity = activity; }

      // dismiss the latency progress dialog and display a toast
      @Override
      public final void run() {
          activity.removeDialog(3);
          Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
  }
}
