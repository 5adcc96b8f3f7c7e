/*
 * Runs a screen that shows an audio playlist in a RecyclerView and controls playback through a
 * bound AudioService, whose state it mirrors in a bar of play, pause, seek, time and title views.
 * It gets the playlist in one of two ways. It either builds the playlist directly from track
 * resource arrays, or it asks a playlist manager service to load, expand and save a JSON copy and
 * waits for that service's broadcast. A second bound AudioCacheService downloads, cancels and
 * deletes tracks. The playback, cache and playlist-manager services all report back through local
 * broadcasts, which the inner receivers turn into list and control updates. onStart binds both
 * services and registers the receivers, and onStop undoes all of it, so service references must be
 * checked for null. Shuffle and repeat modes persist in shared preferences, while track-info,
 * permission and status fields travel across recreation in the saved-instance bundle.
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
import android.support.v7.app.AlertDialog;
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
 * The adapter calls back into this class: onTrackSelected receives row taps, and
 * populateContextMenu builds the long-press menu, whose choices return through
 * onContextItemSelected.
 */
public class Audio239181 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  /**
   * Static, so every instance of this activity shares one state object; checkActivityState hands
   * it the current instance and the fixed argument "none".
   */
  private static AndromoActivity.ActivityState activityState =
          new AndromoActivity.ActivityState();

  @Override
  protected final boolean checkActivityState() {
    return activityState.check(this, "none");
  }

  /**
   * @return list of class names which this activity can call.
   */
  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * @return the activity name.
   */
  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio239181_activity_title);
  }

  /**
   * onCreate uses the recycler view from this layout without a null check, so audio_main must
   * provide it; the other ids it looks up (controls stub, buttons, ad container) are optional and
   * skipped when absent.
   */
  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  private static boolean firstRun = true;

  // Toolbar colors
  private int toolbarColor;

  // Services and BroadcastReceivers
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * Set from bindService's return value in onStart and again in onServiceConnected, and cleared on
   * disconnect or in onStop; onStart only starts and binds the cache service while it is false.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private AudioService audioService;
  private CacheSyncTask cacheSyncTask;

  // Track info
  private View trackInfoView;
  /**
   * Text and scroll offset shown by the track-info dialog. loadTrackInfo fills them,
   * onSaveInstanceState writes them and onCreate reads them back, so the dialog can be rebuilt
   * with the same content after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. It is set before progress dialog 3 is shown and cleared
   * when the fetch ends or is cancelled. When onCreate restores a non-null value, showTrackInfo
   * becomes true, which makes the playlist load ask for a fresh file.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Source of the last stream whose metadata fetch failed for lack of a status page;
   * isNewTrackInfoUrl refuses to fetch that source again. Volatile, so a write made on another
   * thread is seen by the UI thread.
   */
  volatile String lastBadHtml;

  private boolean playlistExpandable;
  /**
   * Checked together with autoPlayTrackIndex when the service connects and when the adapter is
   * refreshed; cleared once acted on, and reset to false in onCreate.
   */
  private boolean pendingAutoPlay;
  private boolean retainingConfig;
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh animation was requested before the refresh menu item existed;
   * onCreateOptionsMenu starts the animation then. Saved in the bundle so a request made just
   * before recreation survives.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the options menu keeps its refresh item. It is set to true only on the
   * expandable-playlist paths in onCreate.
   */
  private boolean needRefreshAction;
  /**
   * True while track-info dialog 2 is meant to be showing; the dialog's OK and cancel handlers
   * clear it, and refreshTrackInfoViews fills views only while it is set.
   */
  boolean showingTrackInfo;

  private Playlist playlist;

  private TrackInfoLoader playlistLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Passed to NowPlayingFormatter.getTitle for the fallback share text; this class keeps it at -1.
   */
  int trackTypeIndex = -1;

  /**
   * Pending permission work: the action code (1 ringtone, 2 notification, 3 alarm) and the track
   * index, with -1 meaning none. Both go into the bundle, because the permission dialog or the
   * settings page can outlast this instance.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast, created on first use by showToast and reused for every status message.
   */
  private Toast statusToast = null;

  // Colors for theming
  private int primaryColor = 0xDFFFFFFF;
  /**
   * applyThemeColors overwrites both colors from the toolbar theme. The primary tints the active
   * controls and the text; the secondary tints the shuffle and repeat indicators when they are
   * off.
   */
  private int secondaryColor = 0xDFFFFFFF;

  /**
   * serviceBound means onServiceConnected has run.
   */
  private boolean serviceBound = false;
  /**
   * serviceBinding marks a bindService call made by this activity. onStart skips binding when
   * either flag is set, and onStop unbinds when either is set, so a bind still awaiting its
   * callback is released too.
   */
  private boolean serviceBinding = false;

  /* Support for different audio uses (ringtone, notifications, etc.) */
  private boolean ringtoneEnabled = false;
  /**
   * These flags decide which context-menu items populateContextMenu adds and which choices
   * onContextItemSelected acts on; this class never changes them from these values.
   */
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Phase of the blink toggle; the blinker's runnable flips it on each run.
   */
  private boolean blinkVisible = false;

  /**
   * The no-argument Handler binds to the looper of the thread that builds the activity, the main
   * thread here, so runnables posted from fetch callbacks run on the UI thread.
   */
  private final Handler handler = new Handler();

  private int rotation = -1;
  /**
   * Track to play on launch, read from the AutoPlayTrack intent extra, where -1 means none. It is
   * consumed and reset to -1 by whichever of onServiceConnected or refreshAdapter first finds both
   * a playlist and a service.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * On connect, takes the service from the binder and reconciles playlists. A service with no or
   * an empty playlist receives this activity's playlist. A service already holding the same
   * playlist becomes the source: its instance replaces this activity's and the adapter's. A
   * service on a different playlist keeps it.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // audioService is checked for null below before each use; serviceBound is set and
      // updatePlaybackUi runs either way.
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();
      // A service paused on this playlist starts the blinker, so the current time flashes as a
      // paused cue.
      if (audioService != null) {
        if (isPlayingPlaylist()) {
          if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      }

      if (playlist != null) {
        if (audioService != null) {
          Playlist svcPlaylist = audioService.getPlaylist();
          // A service with nothing to play takes this playlist from its start, without resuming an
          // old position.
          if (svcPlaylist == null || svcPlaylist.size() == 0) {
            // Service doesn't have a playlist - must give it one.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
          } else {
            // Adopting the service's instance keeps the list and the service on one object, so the
            // current index and player state shown in the rows follow playback.
            if (playlist.isSamePlaylist(svcPlaylist)) {
              playlist = svcPlaylist;
              audioService.startPosition = 0;
              audioService.setResumePlayback(false);

              // Tell the adapter to change the playlist.
              PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(svcPlaylist);
              }
            }
          }

          // Launch auto-play starts a track only when the service is stopped, or paused on another
          // playlist; otherwise the request is dropped so that ongoing playback is not
          // interrupted. Example: autoPlayTrackIndex 3 with a stopped service plays track 3, then
          // both flags are cleared.
          if (autoPlayTrackIndex >= 0) {
            if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
              playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            pendingAutoPlay = false;
          } else if (pendingAutoPlay) {
            playTrackAt(0);
            pendingAutoPlay = false;
          }
        }
      }

      // The indicators are redrawn from the stored modes after every connect, even when there is
      // no playlist yet.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag changes here; audioService keeps its reference until onDestroy, and
      // serviceBinding is left as it was.
      serviceBound = false;
    }
  };

  /**
   * On connect, the cache service is pointed at the shared cache file, and the file named after
   * this screen is passed to mergeAndDeleteCache.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
        ServiceBinder binder = (ServiceBinder) service;
        audioCacheService = (AudioCacheService) binder.serviceReference.get();
        cacheServiceBound = true;

        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.mergeAndDeleteCache("Audio239181_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
        cacheServiceBound = false;
        // Dropping playlistLoader here is the only place this class changes it.
        playlistLoader = null;
      }
  };

  /**
   * Each run flips the current-time view between visible and invisible; blinker.start() and
   * blinker.stop() decide when it runs, and it does nothing before the time view has been looked
   * up.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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

  /**
   * Polls the service while it plays. Each run sets the seek bar and the time text, then reposts
   * itself after one second only if the service is still playing, so the loop ends by itself when
   * playback stops.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // -1 means the service has no position. The bar clamps -1 to its minimum, and the text
          // shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          // No repost while paused or stopped; updatePlaybackUi starts the loop again when the
          // service next plays.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the control bar, the list and the restored state, then chooses how to get the playlist.
   * While the manager is busy it waits for the manager's broadcast. For expandable tracks it asks
   * the manager to load a saved file. Otherwise it builds the playlist directly from resource
   * arrays. Binding to services is left to onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio239181_activity_title);

    // Controls (change ViewStub to actual controls)
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // The stub is replaced by the music_controls layout; applyColors later looks the bar up by
    // that id.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout instead of taking one from
      // the stub.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The buttons are cached in fields; updatePlayPauseButtons repeats the same lazy lookup, so
    // either path may find them first.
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
    ImageButton prev = (ImageButton) findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next = (ImageButton) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    ImageButton stop = (ImageButton) findViewById(R.id.stop);
    if (stop != null) {
      stop.setOnClickListener(this);
    }
    ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      indicatorShuffle.setOnClickListener(this);
    }
    ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      indicatorRepeat.setOnClickListener(this);
    }

    // Playlist adapter
    recycler = (RecyclerView) findViewById(R.id.recycler);
    // A fixed size lets the RecyclerView skip measuring itself again when the adapter's contents
    // change.
    recycler.setHasFixedSize(true);

    // Use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    // Restore from bundle
    boolean showTrackInfo;
    // A pending track-info item restored here forces showTrackInfo to true. Further down, that
    // makes the playlist load accept only a fresh file (max age 0) instead of a day-old one.
    if (savedInstanceState != null) {
      showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      AudioItem trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      pendingTrackInfoItem = trackInfoItem;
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
      // statusText is the last title shown; setting it here shows it before the service connects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      // A default of -1 means no permission request was pending when the activity was destroyed.
      pendingRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
      pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
    } else {
      showTrackInfo = false;
    }

    // Process intent
    Intent intent = getIntent();
    // Launch extras are read only on a fresh start. After recreation autoPlayTrackIndex stays -1,
    // so a rotation does not restart playback.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // Init rest of the fields
    pendingAutoPlay = false;
    // While the manager is loading or expanding, no new request is made, and its broadcast
    // delivers the playlist later. playlistExpandable is only recomputed on a fresh start, because
    // after recreation it came from the bundle.
    if (Audio239181_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio239181_track_types, R.array.Audio239181_track_files);
        needRefreshAction = playlistExpandable;
      }
      // If the options menu does not exist yet, startRefreshAnimation only records the request,
      // and the menu starts the animation once it is built.
      if (Audio239181_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio239181_track_types, R.array.Audio239181_track_files);
      if (playlistExpandable) {
        // Show the refresh action in the overlay menu
        needRefreshAction = true;

        // Load the playlist from a file; a day-old playlist is acceptable unless track info is shown
        long maxAgeMillis = 0;
        if (!showingTrackInfo && !showTrackInfo) {
          maxAgeMillis = DateUtils.DAY_IN_MILLIS;
        }

        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the
        // receiver turns into an expansion from resources.
        requestPlaylistLoad(maxAgeMillis);
      } else {
        // Create playlist manually
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same folder/filename id that startPlaylistExpand builds, so playlists from either
        // path carry the same id.
        String playlistFolder = "Audio239181";
        String playlistFilename = "playlist_351664_214224_239181";
        expander.id = playlistFolder + "/" + playlistFilename;
        Playlist.PlaylistExpander tracksExpander = expander
                .addTracks(this, R.array.Audio239181_track_files,
                    R.array.Audio239181_track_titles,
                    R.array.Audio239181_track_descriptions, R.array.Audio239181_track_types);
        // The shuffle and repeat modes come from the stored preferences, and ownerClass records
        // this activity's class name.
        tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        tracksExpander.shuffleMode = getShuffleMode();
        tracksExpander.repeatMode = getRepeatMode();
        tracksExpander.ownerClass = getClass().getName();
        playlist = tracksExpander.build();
        // On this first call refreshAdapter creates the adapter; the service is not bound yet, so
        // the auto-play check waits for onServiceConnected.
        refreshAdapter();
      }
    }

    // Volume keys on this screen change the music stream instead of the ringer.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 asks applyThemeColors to take the primary color from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * A primaryColor of -1 takes the active color from the toolbar theme, or keeps the current one
   * when the theme attribute is missing. The secondary color starts equal to the primary, then
   * becomes the theme's inactive color derived from it. Play, pause, prev, next and the text views
   * get the primary color; shuffle and repeat get the secondary.
   */
  private void applyThemeColors(int primaryColor) {

    if (primaryColor == -1) {
      // Use whatever colors the theme gives us for the toolbar
      int i = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (i != 0) {
        this.primaryColor = ThemeUtils.getActiveColor(
                ThemeUtils.getToolbarColors(this, i));
      }
    } else {
      this.primaryColor = primaryColor;
    }
    // Without a toolbar theme the secondary color stays equal to the primary, so the indicators
    // show no on/off contrast.
    secondaryColor = this.primaryColor;
    int i = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
    if (i != 0) {
      secondaryColor = ThemeUtils.getInactiveColor(
              ThemeUtils.getToolbarColors(this, i), this.primaryColor);
    }

    // SRC_IN replaces the icon's colors with the tint while keeping its alpha shape.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.primaryColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(this.primaryColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    // The indicators start in their off tint; updateShuffleIndicator and updateRepeatIndicator
    // switch them to the primary color when a mode is on.
    ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(this.primaryColor);
    }
  }

  /**
   * Applies new colors.
   *
   * @param color the background color of the controls bar.  A value of -1 leaves it unchanged.
   * @param primaryColor the color for the controls; -1 uses the theme's color.
   */
  @Override
  protected final void applyColors(int color, int primaryColor) {
    if (color != -1) {
      // Change the controls bar color
      toolbarColor = color;
      LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
      if (bar != null) {
        bar.setBackgroundColor(toolbarColor);
      }
    }
    // Theme colors are reapplied even when the bar color is -1, so the control tints always follow
    // primaryColor.
    applyThemeColors(primaryColor);
  }

  /**
   * Lowercases the fixed word and appends the suffix: "Audio" gives "audio_event".
   */
  private static String getEventName() {
    String classname = "Audio";
    return classname.toLowerCase() + "_event";
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  /**
   * Binds the playback service, registers the three receivers for the audio, ringtone and playlist
   * services, and starts and binds the cache service before registering its receiver. Each step is
   * guarded, so a second onStart without an onStop does not register anything twice. It ends with
   * updatePlaybackUi, so the controls show the idle state until the service connects.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // serviceBinding is set before bindService, so later calls skip binding until onStop clears
    // it. BIND_AUTO_CREATE creates the service if it is not running, and the player-type extra is
    // 0.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent serviceIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this,
              AudioService.class);
      serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver field doubles as a registration flag: non-null means registered, and onStop
    // nulls it after unregistering.
    if (audioServiceReceiver == null) {
      // Create filter for the audio service broadcast receiver
      IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
      filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
      filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
      filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // Create receiver
      audioServiceReceiver = new AudioServiceReceiver();

      // Register the receiver
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {

      // Create filter for the broadcast receiver
      IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // Create the broadcast receiver
      ringtoneReceiver = new SetRingtoneReceiver();

      // Register the receiver
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      // Create filter for this broadcast receiver
      IntentFilter filter = new IntentFilter(
              "com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // Create the broadcast receiver
      playlistManagerReceiver = new PlaylistManagerReceiver();

      // Register the receiver
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // The cache service is started so that downloads outlive this screen, and bound to take its
    // requests; its broadcasts refresh the rows, which show each track's cache state.
    if (!cacheServiceBound) {
      Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
      startService(cacheIntent);
      // The flag comes from bindService's return value, so a failed bind leaves it false and the
      // next onStart tries again; startService runs on every such attempt.
      cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }

    // Draws the controls from whatever service reference is held now; onServiceConnected calls
    // this again once binding completes.
    updatePlaybackUi();
  }

  /**
   * Runs only when the activity returns from stopped. For an expandable playlist it reads the
   * manager's status: EXPANDED starts a new expansion and SAVED loads the file, accepting one up
   * to a day old; any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio239181_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
      } else if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
   * The list position is saved here rather than in onStop, so it is written before any later
   * lifecycle step.
   */
  @Override
  protected void onPause() {
    super.onPause();

    // Save the list position in case orientation changes, activity restores, or app closes
    saveListPosition();
    retainingConfig = false;
  }

  /**
   * Reloads the content ad into the same container onCreate used.
   */
  @Override
  public final void refreshAds() {
    super.refreshAds();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }


  /**
   * Undoes what onStart set up: it cancels any cache sync task, unbinds both services and
   * unregisters all four receivers. An expandable playlist is saved first, unless the manager
   * reports it is already saving or expanding. trackTitleView and seekBar are dropped, so the next
   * updatePlaybackUi and setTrackTitle look them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio239181_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding is also needed while a bind is only pending, because bindService has already been
    // called.
    if (serviceBound || serviceBinding) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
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

    // Only these two views are forgotten; the cached time views and buttons are kept.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * Cancels any running track-info fetch; cancel(true) makes the AsyncTask skip onPostExecute, so
   * its result does not reach a finished activity. It then stops the blinker and drops the service
   * reference before the base class tears down.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;

    if (blinker != null)
      blinker.stop();

    // onStop has already unbound the service; this only releases the reference.
    audioService = null;

    super.onDestroy();
  }

  /**
   * Only marks that a configuration change is retaining state; the base class's return value is
   * passed through unchanged.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes every field onCreate reads back, under the same keys; a key renamed on only one side
   * would restore the default without any error.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (this.pendingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing. Otherwise no offset
    // is written, and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
    savedInstanceState.putInt("PendingPermissionType", pendingRequestCode);
    savedInstanceState.putInt("PendingPermissionTrack", pendingTrackIndex);
  }

  @Override
  protected void onRestoreInstanceState (Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Builds a playlist with the shared id and current modes but no tracks added, and hands it to
   * the manager through setLoadedPlaylist. It then starts the manager's EXPAND action with the
   * four track arrays and the JSON file name, asking it to save after expanding. The reply comes
   * as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the refresh animation
   * started here.
   */
  private void startPlaylistExpand() {
    Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio239181_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    String playlistFolder = "Audio239181";
    String playlistFilename = "playlist_351664_214224_239181";
    expander.id = playlistFolder + "/" + playlistFilename;
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClass = getClass().getName();

    Playlist pl = expander.build();
    // The manager reads this playlist from a static slot rather than from the intent, so it must
    // be set before startService.
    Audio239181_PlaylistManager.setLoadedPlaylist(pl);

    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio239181_track_files);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio239181_track_titles);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio239181_track_descriptions);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio239181_track_types);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239181_playlist.json");
    // Asks the manager to write the expanded playlist to the JSON file, which later loads read.
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on the first call and otherwise hands it the current playlist, then
   * scrolls to the row that saveListPosition stored. With a service connected it also runs the
   * launch auto-play check, using the same rule as onServiceConnected; when neither request is
   * pending it returns without clearing anything.
   */
  private void refreshAdapter() {
    if (recycler == null) {
      return;
    }

    if (recycler.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
              R.layout.audio_list_row_audio239181);
      recycler.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE); // For activity only
    if (prefs != null) {
      // The default 0 scrolls to the top when no position has been saved yet.
      int indexTopPosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(indexTopPosition);
      }
    }

    // autoPlayTrackIndex is consumed even when the service is busy; pendingAutoPlay is cleared
    // after either request is handled.
    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean serviceUsingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !serviceUsingSamePlaylist)) {
          playTrackAt(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else if (pendingAutoPlay) {
        boolean serviceUsingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !serviceUsingSamePlaylist)) {
          playTrackAt(0);
        }
      } else {
        return;
      }
      pendingAutoPlay = false;
    }
  }

  /**
   * A negative position, such as RecyclerView.NO_POSITION (-1) for a row that is no longer bound,
   * is ignored.
   */
  @Override
  public final void onTrackSelected(int position) {
    if (position < 0) {
      return;
    }

    playTrackAt(position);

    // Send analytics
    getEventName();
    getString(R.string.Audio239181_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio239181");
  }

  /**
   * Moves the playlist's current index. Then, if the adapter has an item there and a service is
   * connected, it gives the service this playlist from the start and sends a play command carrying
   * the index. Without a connected service only the index moves.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    // Start the audio service with the playlist so that the service plays
    // the audio that the user clicked on.
    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(position);
    }
    // The item is fetched only to confirm that the adapter has a row at this position; its fields
    // are not used.
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumePlayback(false);
      Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
      startService(startIntent);
      // Clearing trackTitleView makes the next updatePlaybackUi take the title from the service.
      trackTitleView = null;
      // A service reference can remain after a disconnect, so binding is requested again;
      // otherwise the controls are redrawn at once.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * A named preference file that any activity can open by the same name, unlike getPreferences,
   * which this class uses for the list position and which belongs to this activity alone.
   */
  private SharedPreferences getAudioPreferences() {
    int mode = MODE_PRIVATE;
    SharedPreferences prefs =
            getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", mode);
    return prefs;
  }

  /**
   * Applies the mode to the service and the playlist, redraws the indicator and stores the mode's
   * name under REPEAT_MODE. A toast appears only for a non-empty message, so menu choices, which
   * pass null, stay silent while indicator taps announce the change.
   */
  private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(repeat);
    }
    if (playlist != null) {
      playlist.repeatMode = repeat;
    }
    updateRepeatIndicator(repeat);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeat.name());
        // commit writes to disk synchronously, so getRepeatMode sees the new value at once.
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Choosing SHUFFLE reshuffles the local playlist every time. The service's playlist is
   * reshuffled only when there is no local playlist or hasSameItems says the two differ, which
   * avoids shuffling twice when they hold the same items. The mode name is stored under
   * PLAYLIST_MODE.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffle, String msg) {
    if (playlist != null) {
      playlist.shuffleMode = shuffle;
      if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist svcPlaylist = null;
    if (audioService != null) {
      svcPlaylist = audioService.getPlaylist();
    }
    if (svcPlaylist != null) {
      svcPlaylist.shuffleMode = shuffle;

      if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
        // With no local playlist there is nothing to compare, so the service's playlist is
        // shuffled.
        boolean shouldShuffle = playlist != null ? !svcPlaylist.hasSameItems(playlist) : true;
        if (shouldShuffle) {
          svcPlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffle);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffle.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * The stored name comes first, with OFF as its default, so repeat is null here only when prefs
   * is null; the playlist, then the service, then OFF are the fallbacks.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeat = null;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode constant.
      repeat = Playlist.RepeatMode.valueOf(mode);
    }
    if (repeat == null) {
      if (playlist != null) {
        repeat = playlist.repeatMode;
      } else if (audioService != null) {
        return audioService.getRepeatMode();
      } else {
        return Playlist.RepeatMode.OFF;
      }
    }
    return repeat;
  }

  /**
   * Same order as getRepeatMode: the stored name under PLAYLIST_MODE (default SEQUENTIAL), then
   * the playlist, the service, and finally SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffle = null;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffle = Playlist.ShuffleMode.valueOf(mode);
    }
    if (shuffle == null) {
      if (playlist != null) {
        shuffle = playlist.shuffleMode;
      } else if (audioService != null) {
        return audioService.getShuffleMode();
      } else {
        return Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffle;
  }

  /**
   * Stores the first fully visible row, with the playlist's player state and current index, in
   * this activity's private preferences. refreshAdapter reads listIndex back; onPause and the
   * refresh action call this.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION, for example on an empty list or when no row is fully visible, is stored as 0.
      if (firstVisiblePosition == RecyclerView.NO_POSITION) {
        firstVisiblePosition = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE); // For activity only
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisiblePosition);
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
   * Inflates the list menu, keeps share as an always-visible action, and keeps refresh only when
   * needRefreshAction is set. If an expansion began before the menu existed, the animation starts
   * now that the refresh item can be found. Common items come from the base class.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (this.shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // refreshMenuItem is only non-null while the menu has a refresh item; startRefreshAnimation
    // and stopRefreshAnimation act only through it.
    if (this.needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.addCommonMenuItems(inflater, menu);
  }

  /**
   * Each time the menu opens, checks the submenu items that match the current modes. Example:
   * ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all, and OFF keeps
   * repeat_mode_off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
      if (shuffleSubMenu != null) {
        Playlist.ShuffleMode shuffle = getShuffleMode();
        int id = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                R.id.shuffle_mode_on;
        MenuItem subMenuItem = shuffleSubMenu.findItem(id);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
      if (repeatSubMenu != null) {
        Playlist.RepeatMode repeat = getRepeatMode();

        // repeat_mode_off is the default for OFF and for any value the switch does not list.
        int id = R.id.repeat_mode_off;
        switch (repeat) {
          case ONE_TRACK: id = R.id.repeat_mode_single; break;
          case ALL_TRACKS: id = R.id.repeat_mode_all; break;
        }
        MenuItem subMenuItem = repeatSubMenu.findItem(id);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Returns true for the items it handled, and otherwise lets the base class have the item.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // The shuffle cases leave handled false, so after the mode changes the item still goes to
      // the base class.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      // Repeat choices count as handled only when a playlist exists; without one the item passes
      // to the base class unchanged.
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
      case R.id.stop:
        if (audioService != null) {
          // Stop the playing audio
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      // The position is saved before expanding, so refreshAdapter can scroll back to it when the
      // expanded playlist arrives.
      case R.id.refresh: {
        saveListPosition();

        startPlaylistExpand();

        // Send analytics
        getEventName();
        getString(R.string.Audio239181_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio239181");
        Analytics.logEvent("Audio", "Refresh", null);

        handled = true;
        break;
      }
      // Prefers the service's now-playing text, skipping the no_track placeholder, followed by the
      // source of the current item when it is a URL. If the service has no track, it uses
      // buildShareText on the playlist's current item; if that is still empty, it uses the
      // formatted title for trackTypeIndex. Example: text "Psalm 1" and a URL item give the
      // listening_to line for "Psalm 1", a space, and the URL.
      case R.id.share: {
        String sharedMsg = "";

        if (audioService != null && audioService.hasTrack()) {
          // Get the content title from the service...
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
                  !title.equals(getString(R.string.no_track))) {
            sharedMsg = getString(R.string.listening_to, title);
          }

          // ...and get the URL from the current audio item
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isUrl()) {
            if (sharedMsg.length() > 0) {
              sharedMsg += " ";
            }
            sharedMsg += audioItem.source;
          }
        } else if (playlist != null) {
          // -1 means no current track, which leaves the message empty for the fallback below.
          if (playlist.getCurrentIndex() != -1) {
            sharedMsg = buildShareText(playlist.getCurrentItem());
          }
        }
        if (sharedMsg.length() == 0) {
          sharedMsg = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, this.trackTypeIndex));
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, sharedMsg);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);

        handled = true;
        break;
      }
      default:
        break;
    }

    if (handled) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * True only when both the service and the playlist exist and isSamePlaylist accepts the
   * service's playlist. Most control updates and every service broadcast depend on this, so a
   * service busy with another playlist leaves these controls idle.
   */
  private boolean isPlayingPlaylist() {
    boolean isPlayingPlaylist = false;
    // Determine if the audio service is playing this activity's playlist
    if (audioService != null && playlist != null) {
      if (playlist.isSamePlaylist(audioService.getPlaylist())) {
        isPlayingPlaylist = true;
      }
    }
    return isPlayingPlaylist;
  }

  /**
   * Each added item carries the action in its group id and the row index in its item id, and
   * onContextItemSelected reads both back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
   * An invalid index or a missing playlist adds nothing.
   */
  @Override
  public final void populateContextMenu(ContextMenu menu, int selectedIndex) {
    // Create context menu for an item in the list
    if (playlist != null) {
      if (playlist.isValidIndex(selectedIndex)) {
        AudioItem item = playlist.getItem(selectedIndex);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone choice is hidden on devices that report no phone type, where setAsRingtone
        // would refuse it anyway.
        boolean showRingtone = ringtoneEnabled;
        if (showRingtone) {
          if (!hasPhoneService()) {
            showRingtone = false;
          }
        }

        // Add popup menu items if they are enabled
        if (showRingtone) {
          menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
          menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
          menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
          menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
        }
        // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
        // cancelled while queued or downloading (13) and deleted from it once there (19).
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
          // Without a bound cache service, CacheItem.empty() decides which download items appear.
          CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
          if (cacheItem.saved) {
            menu.add(19, selectedIndex, 0, R.string.audio_context_menu_delete_download);
          } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, selectedIndex, 0, R.string.audio_context_menu_cancel_download);
          } else {
            menu.add(11, selectedIndex, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, selectedIndex, 0, R.string.audio_context_menu_download);
          }
        }
      }
    }
  }

  /**
   * The item id is the row index and the group id is the action, both set in populateContextMenu.
   * An id of -1 goes to the base class. Groups 14 and 15 play the row; 16 and 17 pause or stop it,
   * and 18 rewinds it, each only while it is the service's current track on this playlist.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    // A menu item added without an explicit id has id -1, so it cannot belong to these groups.
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog starts the
      // actual fetch.
      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            pendingTrackInfoItem = audioItem;
            showDialog(3); // Progress dialog while the track info is fetched
          }
        }
        break;
      // Setting a sound needs WRITE_SETTINGS first (checked on API 23 and later) and then storage
      // permission; the action code 1, 2 or 3 goes with the request through both steps.
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(1, index);
          } else {
            requestSettingsPermission(1, index);
          }
        }
        break;
      case 2:
        if (notificationSoundEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(2, index);
          } else {
            requestSettingsPermission(2, index);
          }
        }
        break;
      case 3:
        if (alarmSoundEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(3, index);
          } else {
            requestSettingsPermission(3, index);
          }
        }
        break;
      case 4:
        if (shareEnabled) {
          Intent sendIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              String sharedMsg = buildShareText(audioItem);
              if (sharedMsg.length() == 0) {
                sharedMsg = getString(R.string.listening_to,
                        NowPlayingFormatter.getTitle(this, this.trackTypeIndex));
              }

              sendIntent = new Intent();
              sendIntent.setAction(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, sharedMsg);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        break;
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Separate request codes for this and the load intent keep the two PendingIntents from
            // matching each other or earlier ones, since PendingIntents that differ only in extras
            // are treated as the same.
            int requestCode = RequestCodes.next();
            // Both pending intents are immutable, as Android 12 and later require a mutability
            // flag.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            Playlist playlist = this.playlist;
            String title = audioItem.title;
            // The play intent names the track index, the playlist id and the manager's action
            // prefix, so the service can find this playlist when the download finishes.
            Intent playIntent =
                    new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                            null, this, AudioService.class);
            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio239181_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
            }

            // Lets the service reload this activity's playlist when it needs it
            Intent loadIntent = Audio239181_PlaylistManager.createLoadIntent(this, "Audio239181_playlist.json");
            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));

            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                    playIntent, flags);
            if (pendingIntent != null) {
              // The bound service takes the download directly; otherwise a DOWNLOAD intent with
              // autoplay set carries the same PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.enqueueDownload(audioItem.source, false, true, pendingIntent);
              } else {
                // Download the audio and play it when it is ready
                Intent downloadIntent =
                        new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
              }

              getEventName();
              getString(R.string.Audio239181_activity_title);
              Analytics.logEvent("Audio", "Play", "Audio239181");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.source);
            } else {
              // Download the audio without playing it
              Intent downloadIntent =
                      new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
              downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      // Cancelling needs the bound service; there is no intent path for it.
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.source);
          }
        }
        break;
      // Groups 14 and 15 behave the same: they play the row and log a Play event.
      case 14:
        playTrackAt(index);
        getEventName();
        getString(R.string.Audio239181_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239181");
        break;
      case 15:
        playTrackAt(index);
        getEventName();
        getString(R.string.Audio239181_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239181");
        break;
      // Pause and stop act only on the service's current track of this playlist, so a long press
      // on another row cannot stop it.
      case 16:
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // Resets the stored playback position to 0. If the row is the service's current track, the
      // player also seeks to 0. Without a cache service, other rows are left unchanged. The rows
      // redraw only when something was reset.
      case 18:
        if (audioService != null && playlist != null) {
          boolean updated = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setPlaybackPosition(playlist.getSource(index), 0);
            }
            updated = true;
          } else if (audioCacheService != null) {
            audioCacheService.setPlaybackPosition(playlist.getSource(index), 0);
            updated = true;
          }
          if (updated) {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteDownload(audioItem.source);
            } else {
              Intent deleteIntent =
                      new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
                              null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
              startService(deleteIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Every listed group returns true, even when a disabled flag or a missing playlist meant
    // nothing happened.
    return true;
  }

  /**
   * Records the action and the track first, because the rationale dialog and the permission result
   * read them back. If permission is already granted it acts at once and clears them. Otherwise it
   * shows a rationale whose OK requests the permission, or requests it directly, using the action
   * code as the request code so that onRequestPermissionsResult maps 1, 2 and 3 back to ringtone,
   * notification and alarm.
   */
  private void requestStoragePermission(int type, int trackIndex) {
    pendingRequestCode = type;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // Explain why the permission is needed before requesting it again
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(Audio239181.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };

        showPermissionRationale(getString(R.string.file_save_permission_request),
                clickListener, cancelListener);
      } else {
        // No explanation needed; request the permission directly.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
      }
    } else {
      // Permission has already been granted so continue with processing the menu selection
      switch (type) {
        case 1: setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
        case 2: setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
        case 3: setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; back or an
   * outside touch goes to the cancel listener, which clears the pending action.
   */
  private void showPermissionRationale(String msg,
                                             DialogInterface.OnClickListener clickListener,
                                             DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(msg)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
    builder.create().show();
  }

  /** Receives the responses to permission requests made from the context menu.
   *
   * @param requestCode the code passed to requestPermissions().
   * @param permissions the permissions requested.
   * @param grantResults the results used to determine if the user granted the permission.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    // The index used is pendingTrackIndex, which requestStoragePermission stored before asking.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // The pending pair is cleared for every request code, including ones passed to the base class
    // and denied requests.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Always shows a rationale first. OK opens the system write-settings page for this package, and
   * onActivityResult with code 50 continues to the storage step if the permission was granted;
   * cancel clears the pending action.
   */
  private void requestSettingsPermission(int type, int trackIndex) {
    pendingRequestCode = type;
    pendingTrackIndex = trackIndex;

    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            // Open the system page where the user can allow writing settings
            Intent intent =
              new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The page is scoped to this app's package, so it opens on this app's toggle.
            intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
            startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default: {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };

    showPermissionRationale(getString(R.string.write_settings_permission_request),
            clickListener, cancelListener);
  }

  /**
   * Below API 23 the permission is granted at install, so the answer is true.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  /**
   * Clears the task fields at once. The dialog work is posted to the main-thread handler, so
   * callers need not be on the UI thread. On that thread it removes progress dialog 3, builds the
   * title and stream-status text, blanks artist, album and year, keeps the item's description and
   * shows dialog 2.
   */
  void loadTrackInfo(final AudioItem audioItem, final StreamMetadata result) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3); // Remove the "Getting track info" progress dialog
          String shoutcast = null;
          // Without metadata the title is the item's own and the status text is empty, so
          // refreshTrackInfoViews hides that section.
          if  (result == null || result == StreamMetadata.empty()) {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
          } else {
            String crlf = System.getProperty("line.separator");
            // The song title goes after a blank line: item "Radio" with song "Tune" gives "Radio",
            // two line separators, then "Tune".
            if (result.getSongTitle().length() > 0) {
              trackInfoTitle = audioItem.title +
                      crlf + crlf + result.getSongTitle();
            } else {
              trackInfoTitle = audioItem.title;
            }
            // A non-zero streamStatus reads as online. The status block then lists current and
            // unique listeners, peak, maximum and bitrate, one per line.
            shoutcast = getString(result.streamStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += crlf;
            shoutcast += getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners);
            shoutcast += crlf;
            shoutcast += getString(R.string.metadata_peak_listeners,
                    result.peakListeners);
            shoutcast += crlf;
            shoutcast += getString(R.string.metadata_max_listeners,
                    result.maxListeners);
            shoutcast += crlf;
            shoutcast += getString(R.string.metadata_bitrate,
                    result.bitrate);
          }
          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          // The scroll offset is reset so new info opens at the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(2); // Show track info

          // The analytics label records whether the source was already known as bad.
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
   * False for null and for the source recorded as bad; any other source counts as new, including
   * one never fetched.
   */
  private boolean isNewTrackInfoUrl(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Managed dialogs: the platform calls this once per id and then calls onPrepareDialog before
   * each showing. 2 is the track-info dialog and 3 the progress dialog shown during a fetch; other
   * ids go to the base class.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog;
    AlertDialog.Builder builder;
    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        // trackInfoView is kept in a field, so refreshTrackInfoViews and onSaveInstanceState can
        // reach the dialog's views.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        builder = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    // User pressed the Back button
                    showingTrackInfo = false;
                  }
                });
        dialog = builder.create();
        break;
      case 3: {
        // Shown while the track info is fetched; loadTrackInfo() removes it.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the fetch only when a task exists; with no task the
        // dialog just closes.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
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
    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
    if (titleText != null) {
      if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        titleText.setText(trackInfoTitle);
      } else {
        titleText.setText(getString(R.string.track_has_no_title));
      }
    }

    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    View artistLine = trackInfoView.findViewById(R.id.artist_line);
    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
    // Each optional section (artist, album, year, stream status, description) shows its heading,
    // divider and text only for a non-empty string, and hides all three otherwise, so empty fields
    // leave no blank labels.
    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
      if (artistHeading != null) {
        artistHeading.setVisibility(View.VISIBLE);
      }
      if (artistLine != null) {
        artistLine.setVisibility(View.VISIBLE);
      }
      if (artistText != null) {
        artistText.setText(trackInfoArtist);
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

    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    View albumLine = trackInfoView.findViewById(R.id.album_line);
    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
      if (albumHeading != null) {
        albumHeading.setVisibility(View.VISIBLE);
      }
      if (albumLine != null) {
        albumLine.setVisibility(View.VISIBLE);
      }
      if (albumText != null) {
        albumText.setText(trackInfoAlbum);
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

    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    View yearLine = trackInfoView.findViewById(R.id.year_line);
    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
    if (trackInfoYear != null && trackInfoYear.length() > 0) {
      if (yearHeading != null) {
        yearHeading.setVisibility(View.VISIBLE);
      }
      if (yearLine != null) {
        yearLine.setVisibility(View.VISIBLE);
      }
      if (yearText != null) {
        yearText.setText(trackInfoYear);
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

    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
      if (shoutcastHeading != null) {
        shoutcastHeading.setVisibility(View.VISIBLE);
      }
      if (shoutcastLine != null) {
        shoutcastLine.setVisibility(View.VISIBLE);
      }
      if (shoutcastText != null) {
        shoutcastText.setText(trackInfoShoutcast);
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

    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
      if (descriptionHeading != null) {
        descriptionHeading.setVisibility(View.VISIBLE);
      }
      if (descriptionLine != null) {
        descriptionLine.setVisibility(View.VISIBLE);
      }
      if (descriptionText != null) {
        descriptionText.setText(trackInfoDescription);
        descriptionText.setVisibility(View.VISIBLE);
        // The scroll is posted so that it runs after layout, when the description's height is
        // known; ScrollView clamps a scroll made before that.
        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        if (scrollview != null) {
          scrollview.post(new Runnable() {
            @Override
            public void run() {
              scrollview.scrollTo(0, trackInfoScrollY);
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

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        // The track-info views are refilled each time dialog 2 is about to show, including when
        // the platform restores it after recreation.
        refreshTrackInfoViews();
        break;
      // Live streams fetch metadata unless their uri is known bad. Assets are read through a file
      // descriptor. Any other item is read by FileInfoTask. On an IOException the item's own text
      // is shown, and for a null item the progress dialog is removed with a toast, both through
      // the handler, so it does not stay up.
      case 3: // Downloading
        // The fetch starts here rather than in onContextItemSelected. After recreation the
        // platform prepares the restored dialog 3 again, so a pendingTrackInfoItem read from the
        // bundle restarts its fetch.
        final AudioItem audioItem = pendingTrackInfoItem;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            if (isNewTrackInfoUrl(audioItem.source)) {
              pendingTrackInfoItem = audioItem;
              MetadataFetchTask.ResultListener listener = new TrackInfoLoadCallback(this, audioItem);

              MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[]{audioItem.source});
            } else {
              loadTrackInfo(audioItem, StreamMetadata.empty());
            }
          } else {
            pendingTrackInfoItem = audioItem;
            MetadataCallback listener = new MetadataTrackInfoCallback(this, audioItem);

            if (audioItem.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(listener);
              trackInfoTask = assetTask;
              try {
                String uri = audioItem.source;
                String audioFolder = playlist != null ? playlist.folder : null;
                String audioFile;
                // Example: folder "audio" and source "a.mp3" give "audio/a.mp3"; with a null or
                // empty folder the source is used alone.
                if (audioFolder != null && !"".equals(audioFolder)) {
                  audioFile = audioFolder + "/" + uri;
                } else {
                  audioFile = uri;
                }
                // openFd throws IOException for a missing asset and for one stored compressed; the
                // catch below handles both.
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFile)});
              } catch (IOException e) {
                e.printStackTrace();

                if (handler != null){
                  handler.post(new ErrorTrackInfoRunnable(this, audioItem));
                }
              }
            } else {
              FileInfoTask contentTask = new FileInfoTask(listener);
              trackInfoTask = contentTask;
              contentTask.execute(new String[]{audioItem.source});
            }
          }
        } else {
          if (handler != null){
            handler.post(new UnableToGetTrackInfoRunnable(this));
          }
          Analytics.logEvent("Audio", "Show Track Info",
                  "Error (AudioItem null)");
        }
        break;
    }
  }

  /**
   * Request code for the write-settings page, distinct from the 1 to 3 used for runtime permission
   * requests.
   */
  private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

  /**
   * resultCode is not used; the grant is read again with canWriteSettings.
   */
  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS: {
        // On success the flow moves to the storage step with the saved action and track; if either
        // is -1, nothing continues.
        if (canWriteSettings()) {
          // Continue with the action that needed the settings permission
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            int pendingMenuIndex = pendingRequestCode;
            requestStoragePermission(pendingMenuIndex, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE,
   * as on Wi-Fi-only tablets, reads as none.
   */
  private boolean hasPhoneService() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    boolean hasPhoneService = telephonyManager == null ||
        (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    return hasPhoneService;
  }

  /** Sets the selected audio track as a ringtone, notification or alarm sound.
   *
   * @param index the index in the loaded playlist of the track to set.
   * @param ringtoneMode the mode to set - one of RingtoneManager.TYPE_RINGTONE or
   *                     RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM.
   */
  private void setAsRingtone(final int index, final int ringtoneMode) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
          audioItem = playlist.getItem(index);
        }
        if (audioItem != null) {
          // A live stream cannot be set as any sound type. The ringtone type also needs phone
          // service, while notification and alarm sounds do not.
          if (audioItem.type.isLiveStream()) {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneMode);
            String errorMsg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
          } else if (!hasPhoneService() &&
                      ringtoneMode == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            // SetRingtoneService does the work from the item, the playlist folder and the type; it
            // reports through the RINGTONE_SET and ERROR broadcasts that SetRingtoneReceiver is
            // registered for.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
            String audioFolder = playlist.folder;
            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", audioFolder);
            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneMode);

            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // Media is not mounted, and cannot be created or modified
      String ringtoneTypeName = getRingtoneTypeName(ringtoneMode);
      String errorMsg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
      Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to display strings; setAsRingtone only passes these
   * three, and any other value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneMode) {
    String ringtoneTypeName;
    switch (ringtoneMode) {
      case RingtoneManager.TYPE_RINGTONE:
        ringtoneTypeName = getString(R.string.ringtone);

        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        ringtoneTypeName =
                getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        ringtoneTypeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneMode);
    }
    return ringtoneTypeName;
  }

  /**
   * Example: title "Song" with artist "A" and album "B" gives "Song (A, B)". A remote item then
   * gets " " plus its uri appended. Without a title, the uri alone is used. A non-empty result is
   * passed through the listening_to format.
   */
  private String buildShareText(AudioItem audioItem) {
    String sharedMsg = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean isArtist = artist != null && artist.length() > 0;
        boolean isAlbum = album != null && album.length() > 0;
        boolean isYear = year != null && year.length() > 0;

        // Share what is needed for the user to find the audio in a player
        if (isArtist || isAlbum || isYear) {
          title = title + " (";
          if (isArtist) {
            title = title + artist;
            if (isAlbum) {
              title = title + ", " + album;
            }
            if (isYear) {
              title = title + ", " + year;
            }
          } else if (isAlbum) {
            // Example without an artist: album "B" and year "1999" give "Song (B, 1999)"; a year
            // alone gives "Song (1999)".
            title = title + album;
            if (isYear) {
              title = title + ", " + year;
            }
          } else if (isYear) {
            title = title + year;
          }
          title = title + ")";
        }
        // A URL item gets its source after the title, so whoever receives the text can open the
        // audio.
        if (audioItem.isUrl()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + audioItem.source;
        }
        sharedMsg = title;
      } else {
        // With neither a title nor a source, the result is the empty string, and the callers
        // substitute the formatted fallback title.
        String url = audioItem.source;
        if (url != null && url.length() > 0) {
          sharedMsg = audioItem.source;
        }
      }
    }

    // The formatted string is returned only for a non-empty message, so callers can test for
    // length 0.
    return sharedMsg.length() > 0 ? getString(R.string.listening_to, sharedMsg) : "";
  }

  /**
   * Last text given to setTrackTitle; it is saved in the bundle, and compared with the no_track
   * string to tell a stopped display from one still showing a title.
   */
  private String statusText;

  /**
   * Play gives the service this playlist and starts it at the playlist's current index, or 0
   * without a playlist. Prev and next go to the service only while it plays this playlist;
   * otherwise they move the local current index and redraw the rows, so the next play starts
   * there. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with a
   * toast.
   */
  @Override
  public void onClick(View view) {
    int id;

    if (view == null) {
      return;
    }
    id = view.getId();
    // Play, pause and stop do nothing until a service is connected.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
        startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
        startService(startIntent);
        getEventName();
        getString(R.string.Audio239181_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239181");
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // isPlayingPlaylist is true only with a non-null service, so the service call below has a
      // reference.
      boolean isPlayingPlaylist = isPlayingPlaylist();
      if (isPlayingPlaylist) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      boolean isPlayingPlaylist = isPlayingPlaylist();
      if (isPlayingPlaylist) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // The toggle reads the stored mode, so it flips whatever the preferences hold rather than
      // the playlist's field.
      Playlist.ShuffleMode shuffle = getShuffleMode();
      if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeat = getRepeatMode();

      // Example: a stored ONE_TRACK becomes ALL_TRACKS and toasts "repeating all songs".
      switch (repeat) {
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
      }
    }
  }

  /**
   * Expands the refresh action view when the menu item exists. Before the menu is built, it only
   * records the request in startProgressWhenReady, which onCreateOptionsMenu acts on.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * The recorded request is cleared even when there is no menu item, so a later menu build does
   * not start a stale animation.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Looks up the seek bar on each call. When the service is not playing this playlist, it resets
   * the controls to idle: disabled bar, 0:00 times, the no_track title, a steady time and redrawn
   * rows. Otherwise it enables the bar, sets its maximum to the duration, shows position and
   * duration, starts the progress loop while playing, and attaches a listener that seeks only on
   * user drags.
   */
  private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // This branch also runs before the service connects, which is how onStart shows the idle
      // controls.
      if (audioService == null || !isPlayingPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        startBlinking();

        // Update the list to show it's not playing
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        // Update UI to whatever the service is playing
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The title comes from the service only when no view is cached, nothing has been shown,
          // or the placeholder is showing, so an error message or title already set is kept.
          if (trackTitleView == null || statusText == null ||
                  statusText.equals(getString(R.string.no_track))) {
            String title = audioService.getNowPlayingText();
            setTrackTitle(title);
          }

          // -1 from the service means the position or duration is unknown, and is shown as 0:00.
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          // Update the total time
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }

          // Update seek bar
          boolean isPlaying = audioService.isPlaying();
          // Each call while playing posts another progress loop.
          if (isPlaying) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // The listener is replaced on each call. A user drag seeks only while this playlist plays,
        // but the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                boolean isPlaying = isPlayingPlaylist();
                if (isPlaying) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) { }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Starts the manager's LOAD action on the JSON file, passing maxAgeMillis as the age limit;
   * callers pass a day, or 0 when track info is showing.
   */
  private void requestPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.action.LOAD",
            null, this, Audio239181_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239181_playlist.json");
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The playlist to save goes through the manager's static slot, not the intent, and must be set
   * before the SAVE action starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.action.SAVE",
            null, this, Audio239181_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239181_playlist.json");

    Audio239181_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * One of play and pause is visible at a time: pause only when the caller says playing and the
   * service plays this playlist. Example: isPlaying true while the service plays another playlist
   * shows play.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean playing = isPlaying && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SHUFFLE keeps the current drawable and tints it with the primary color; SEQUENTIAL or any
   * other value restores the shuffle icon in the secondary tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
    ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      switch (shuffle) {
        case SEQUENTIAL:
          indicatorShuffle.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicatorShuffle.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the primary
   * color; OFF and any other value show the plain icon in the secondary color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
    ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      switch (repeat) {
        case OFF:
          indicatorRepeat.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          indicatorRepeat.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          indicatorRepeat.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicatorRepeat.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * An empty or null message shows nothing.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      // The toast is created once with empty text, and its text is replaced before each show.
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null) {
        statusToast.setText(msg);
        statusToast.show();
      }
    }
  }

  /**
   * The time views are looked up once and then cached; onStop does not clear them.
   */
  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * Both the progress loop and the blinker use this cached view; before the first call the blinker
   * has nothing to toggle.
   */
  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  /**
   * The view is looked up again after onStop or playTrackAt has cleared it.
   */
  private void setTrackTitle(String title) {
    statusText = title; // Kept so it can be saved and restored

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Stops the blinker and leaves the time visible and steady; the playing, preparing and stopped
   * states call this, while the paused state starts the blinker.
   */
  private void startBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * True only with a bound cache service, a non-empty name and an existing file; the name is used
   * as a file path exactly as given.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(fileName).exists();
  }

  /**
   * Gives the service the loaded playlist, keeping the track the service is on as current.
   */
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    // With no service playlist, the loaded one is handed over directly. Callers set playlist to
    // the loaded copy before calling, so the comparison below is against that copy.
    if (audioService != null && loadedPlaylist != null) {
      Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null) {
        Playlist.validate();
        // When the service holds the same playlist under a different instance, its current track
        // is found again in the loaded copy. A service on a different playlist is left untouched.
        if (!svcPlaylist.isIdenticalTo(playlist)) {
          if (!svcPlaylist.isSamePlaylist(loadedPlaylist)) {
            return;
          }
          // The service's own index is kept if that slot still holds its current item. Otherwise
          // the item is looked up in the loaded copy by equality, then by source. Example: the
          // service is on index 4, but its item is at 6 in the loaded copy, so 6 becomes current.
          int trackIndex = svcPlaylist.getCurrentIndex();
          if (trackIndex == -1
                  || !AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              trackIndex = loadedPlaylist.indexOf(currentItem);
              if (trackIndex == -1) {
                trackIndex = loadedPlaylist.indexOfSource(currentItem.source);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (loadedPlaylist.isValidIndex(trackIndex)) {
            loadedPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The loaded copy takes over the service's player state, so the rows show the playback
        // that is already running.
        loadedPlaylist.playerState = audioService.getPlayerState();
      }
      // The service always ends up on the loaded copy from its start, unless it was on a different
      // playlist.
      audioService.setPlaylist(loadedPlaylist);
      audioService.startPosition = 0;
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
   * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's playlist with the
   * stored modes, sync it into the service, and rebuild the list and indicators. LOADED also saves
   * it and refreshes the controls, while EXPANDED stops the refresh animation. NOT_LOADED falls
   * back to expanding from resources.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.broadcast.PLAYLIST_LOADED"
              .equals(action)) {
        // updateService is decided before the playlist field is replaced: false without a service,
        // or when the service holds a different playlist, so a load never takes over other
        // playback.
        boolean updateService = true;
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist loaded = Audio239181_PlaylistManager.getLoadedPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          // This repeats the setPlaylist that syncServicePlaylist may already have made, with the
          // same playlist and start position.
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingPlaylist()
                  && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
        return;
      }
      // No saved file, or one too old, leads to a fresh expansion, which then saves again.
      if ("com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {
        startPlaylistExpand();
        return;
      }
      if ("com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
        boolean updateService = true;
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist loaded = Audio239181_PlaylistManager.getLoadedPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      // Only an ERROR broadcast reaches the status switch, and only ERROR_EXPANDING has an effect:
      // it stops the refresh animation. An unknown status name makes valueOf throw.
      if (!"com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)
              && "com.dalvitix.dev18.hebrewaudiobible.Audio239181.PlaylistManager.broadcast.ERROR"
              .equals(action)) {
        String statusName = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

  /**
   * Receives the audio service broadcasts and updates the playback controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Ignore broadcasts unless the audio service is playing this activity's playlist.
      if (!isPlayingPlaylist()) {
        return;
      }
      String action = intent.getAction();
      if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
        intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
        // valueOf needs the STATE extra to name a PlaybackState constant; a missing or unknown
        // name throws.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
        switch (state) {
          // While the next track is still preparing, pause is already shown and the time is reset
          // to 0:00 at a steady display.
          case Preparing:
            if (audioService != null) {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            updatePlayPauseButtons(true);
            startBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // Paused keeps the position on screen and makes the time flash.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            startBlinking();
            break;
          // The seek bar may have been cleared by onStop, so it is looked up again. The title is
          // cleared unless it already shows the no_track placeholder.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            startBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
        }
        // The rows are redrawn after every state change, so the current-row marks follow playback.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
        // POSITION_CHANGED updates nothing when the seek bar has not been looked up yet.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text shows the no_track placeholder.
        String msg = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
        if (msg == null || msg.length() == 0) {
          msg = getString(R.string.no_track);
        } else if (audioService != null) {
          AudioService.PlaybackState state = audioService.getPlayerState();
          if (state == AudioService.PlaybackState.Stopped &&
                  statusText != null &&
                  !statusText.equals(getString(R.string.no_track))) {
            msg = ""; // Forces stop to look like stop
          }
        }
        setTrackTitle(msg);
      } else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
        // Error messages replace the title and stay until another title is set.
        String msg = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }
  }

  /**
   * Any of the four cache broadcasts redraws every row; the intent's action and extras are not
   * read.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (recycler != null && recycler.getAdapter() != null) {
        recycler.getAdapter().notifyDataSetChanged();
      }
    }
  }

  /**
   * Background pass over the playlist that reconciles cache records with files and playback. Saved
   * entries whose file is gone, or with caching off, lose their saved flag. Finished downloads
   * become saved or return to READY. Queued downloads resume when auto-download is on. A PLAYING
   * or STREAMING mark moves to STOPPED on tracks the service is not playing. It returns whether
   * anything changed, so onPostExecute redraws once.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    /**
     * Must be assigned before execute; doInBackground reads it without a null check.
     */
    Audio239181 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      // Without a cache service nothing is checked, and the result is false.
      if (currentPlaylist != null && activity.audioCacheService != null) {

        // Ensure all playlist cache flags are correct
        boolean isCachingEnabled = CacheSettings.isEnabled();
        boolean isDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          Playlist svcPlaylist = activity.audioService.getPlaylist();
          boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(svcPlaylist);
          AudioItem svcAudioItem;
          if (isPlayingPlaylist) {
            svcAudioItem = activity.audioService.getCurrentItem();
          } else {
            // An empty item matches no row, so when the service plays another playlist, no row
            // counts as the service's track.
            svcAudioItem = AudioItem.empty();
          }

          int playlistSize = activity.playlist.size();
          for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String audioUrl = audioItem.source;
              boolean isServiceTrack = audioItem.isSameItem(svcAudioItem);
              // Only entries the cache service has loaded are reconciled.
              if (activity.audioCacheService.isLoaded(audioUrl)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);

                if (cacheItem.saved) {
                  if (!(isCachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setSaved(audioUrl, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (isCachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setSaved(audioUrl, true);
                  } else {
                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.READY);
                  }
                  changed = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued downloads resume only for remote files that are not live streams.
                if (isDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Resume a queued download
                    activity.audioCacheService.download(audioItem.source);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING
                        || cacheState == CacheItem.CacheState.STREAMING)
                        && (!isPlayingPlaylist || !isServiceTrack)) {
                  // A stale PLAYING or STREAMING mark is cleared on any track the service is not
                  // currently playing.
                  activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current track is marked STREAMING or PLAYING while playing, and
              // PAUSED while paused; a stopped service leaves its mark alone.
              if (isPlayingPlaylist && isServiceTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a playback service only the saved and downloaded flags are reconciled;
          // continue skips rows that need no change, so they do not set changed.
          int playlistSize = activity.playlist.size();
          for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String audioUrl = audioItem.source;
              if (activity.audioCacheService.isLoaded(audioUrl)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);

                if (cacheItem.saved) {
                  boolean enableCache = isCachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                  if (!enableCache) {
                    activity.audioCacheService.setSaved(audioUrl, false);
                  } else {
                    continue;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean enableCache = isCachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                  if (enableCache) {
                    activity.audioCacheService.setSaved(audioUrl, true);
                  } else {
                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.READY);
                  }
                } else {
                  continue;
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService audioCacheService = activity.audioCacheService;
      }
      // The result is boxed because the task's result type is Object.
      return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // A task cancelled in onStop does not redraw.
      if (!isCancelled()) {
        if (changed && activity.recycler != null) {
          RecyclerView.Adapter adapter = activity.recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Connects a stream metadata fetch to the activity: success goes to loadTrackInfo, which closes
   * the progress dialog and shows the info dialog.
   */
  static final class TrackInfoLoadCallback implements MetadataFetchTask.ResultListener {

  	final Audio239181 activity;
  	final AudioItem item;

  	TrackInfoLoadCallback(Audio239181 activity, AudioItem item) {
  		this.activity = activity;
  		this.item = item;
  	}

  	@Override
  	public final void onSuccess(StreamMetadata result) {
  		activity.loadTrackInfo(item, result);
  	}

  	/**
  	 * The two errors meaning the stream has no status page record the url in lastBadHtml, so later
  	 * requests for it skip the fetch and show the item's own text.
  	 */
  	@Override
  	public final void onError(String url, int responseCode) {
		if (responseCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST
		    || responseCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
  		{
  			activity.lastBadHtml = url;
  		}
  	}

  }

  /**
   * Posted when dialog 3 is prepared without an item; on the UI thread it removes the progress
   * dialog and toasts that track info is unavailable.
   */
  final class UnableToGetTrackInfoRunnable implements Runnable
  {
  	final Audio239181 activity;

  	UnableToGetTrackInfoRunnable(Audio239181 activity) {
  		this.activity = activity;
  	}

  	@Override
  	public final void run()
  	{
  		// dialog 3: preparing track info
  		activity.removeDialog(3);
  		Toast.makeText(activity, R.string.unable_to_get_track_info,
  				Toast.LENGTH_LONG).show();
  	}
  }
}
