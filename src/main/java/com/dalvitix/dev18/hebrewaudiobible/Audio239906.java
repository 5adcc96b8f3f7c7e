/*
 * Presents one audio playlist as a scrolling list with playback controls, and drives three
 * services. AudioService plays tracks, AudioCacheService downloads them and tracks each one's
 * cache state, and Audio239906_PlaylistManager loads, expands and saves the playlist as
 * Audio239906_playlist.json. onStart binds the two bound services and registers four local
 * broadcast receivers, and onStop undoes each of these, so the receivers only react while the
 * screen is started. Playlist results come back as broadcasts: PlaylistManagerReceiver replaces
 * currentPlaylist, syncs it into the audio service and refreshes the adapter, while
 * AudioServiceReceiver updates the seek bar, title and play/pause buttons. Control clicks and
 * context menu choices become service intents, permission requests for setting sounds, share
 * intents, or a track info dialog filled by background metadata tasks.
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
 * Acts as its own click listener for the control buttons and as the adapter's row listener, so
 * taps on rows and context menu requests come back to onTrackSelected and populateContextMenu
 * here.
 */
public class Audio239906 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  private static boolean firstRun = true;
  /**
   * Static, so one instance is shared by every instance of this activity; checkActivityState hands
   * it this activity with the tag none.
   */
  private static ActivityState activityState = new ActivityState();
  /**
   * Holds the last background colour given to applyColors other than -1, which means keep the
   * current colour.
   */
  private int musicControlsColor;

  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private CacheSyncTask cacheSyncTask;

  /**
   * The view inflated for dialog 2 in onCreateDialog; refreshTrackInfoViews fills it and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * The track info fields below are what dialog 2 shows, and each is written to and read back from
   * the saved bundle so the dialog survives recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose track info is being fetched while progress dialog 3 is up; it is saved as
   * GettingTrackInfo, and a restored value makes onCreate treat the screen as restoring track
   * info.
   */
  AudioItem pendingItem;

  /**
   * The running metadata task, kept so onDestroy and a cancel of dialog 3 can cancel it.
   */
  TrackInfoTask currentTask;
  /**
   * isValidTrackHtml treats a source equal to this value as invalid; it is saved and restored
   * under the LastBad7Html key.
   */
  volatile String lastInvalidTrackHtml;

  /**
   * True when the playlist comes from the playlist manager as saved JSON, rather than being built
   * straight from the resource arrays.
   */
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  /**
   * Set true by onRetainCustomNonConfigurationInstance and reset in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;

  /**
   * Remembers a request to show refresh progress made before the options menu existed;
   * onCreateOptionsMenu applies it once refreshMenuItem is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved in the bundle.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be on screen; both of that dialog's buttons and its cancel
   * clear it.
   */
  boolean showingTrackInfo;

  private Playlist currentPlaylist;
  private TrackInfoLoader pendingDialog;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  int currentTrackIndex = -1;

  /**
   * Request type (1, 2 or 3) and track index of a sound request waiting on a permission answer,
   * with -1 meaning none. Both are saved, so the request can finish after the settings screen or a
   * permission dialog recreates the activity.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;

  /**
   * Read from the podcast preferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int primaryColor = 0xDFFFFFFF;
  private int secondaryColor = 0xDFFFFFFF;

  /**
   * serviceBinding marks a bind that has been requested but not yet connected, so onStart does not
   * bind twice and onStop still unbinds a connection still in flight.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags decide which entries populateContextMenu adds and which groups
   * onContextItemSelected acts on.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Flipped by each titleBlinker tick to choose the next visibility of the current time view.
   */
  private boolean titleBlinkVisible = false;

  /**
   * A no-argument Handler is tied to the looper of the thread that constructs it; results from
   * background metadata callbacks are posted through it onto that thread.
   */
  private final Handler uiHandler = new Handler();

  /**
   * Track to start playing once both the playlist and the audio service are ready, taken from the
   * AutoPlayTrack extra. Whichever of onServiceConnected or refreshPlaylistAdapter runs with both
   * ready resets it to -1, so it is used at most once.
   */
  private int autoPlayTrackIndex = -1;

  private int displayRotation = -1;

  /**
   * Runs when the audio service connects: adopts or seeds the service's playlist, performs any
   * pending autoplay and refreshes the controls and mode icons.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder carries the service through serviceReference, and audioService is null-checked
      // before each use below.
      ServiceBinder serviceBinder = (ServiceBinder)service;
      audioService = (AudioService)serviceBinder.serviceReference.get();
      serviceBound = true;

      // Controls are redrawn first, now that the service's state can be read.
      updatePlaybackControls();

      // When the service holds this playlist and is paused, the blinker starts so the paused
      // position flashes.
      if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
        if (titleBlinker != null) {
          titleBlinker.start();
        }
      }

      // If the service already holds the same playlist, its instance is adopted so the list shows
      // the service's current track. If the service holds nothing or an empty list, this screen's
      // playlist is handed to it instead. A different, non-empty playlist in the service is left
      // as it is.
      if (currentPlaylist != null && audioService != null) {
        Playlist currentOne = audioService.getPlaylist();
        if (currentOne != null && currentOne.size() != 0) {
          if (currentPlaylist.isSamePlaylist(currentOne)) {
            currentPlaylist = currentOne;
            // Clearing the start position and resume flag makes the next play start from the
            // beginning of the track.
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(currentOne);
            }
          }
        }
        else {
          audioService.setPlaylist(currentPlaylist);
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
        }
        // Autoplay only starts when it would not cut into other playback: the service must be
        // stopped, or paused on a different playlist. For example, with AutoPlayTrack set to 3
        // while the service is playing this playlist, the index is cleared and nothing changes.
        if (autoPlayTrackIndex >= 0) {
          if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrack(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }


    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };


  /**
   * Runs when the cache service connects: setCurrentFile is called with audio_cache.dat before
   * mergeAndDeleteCache with this screen's file name, and both calls repeat on every connection.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder serviceBinder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
      cacheServiceBound = true;

      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteCache("Audio239906_cache.dat");
    }


    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      pendingDialog = null;
    }
  };

  /**
   * Set from bindService's return value, so a bind that fails leaves it false and onStart tries
   * again on the next start.
   */
  private boolean cacheServiceBound;

  /**
   * Each tick toggles the current time view between visible and invisible. Starting from
   * titleBlinkVisible false, the first tick makes the view invisible and sets the flag to true,
   * and the next tick shows it again.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (titleBlinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  /**
   * Moves the seek bar and time label to the service's position, then reposts itself one second
   * (1000 ms) later while the service is still playing. The loop ends once playback stops, or once
   * seekBar is null, which onStop sets.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public final void run() {
      if (audioService == null || seekBar == null) {
        return;
      }

      int position = audioService.getCurrentPosition();
      // A position of -1 is shown as 0:00.
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      }
      else {
        seekBar.setProgress(position);
        setCurrentTime("0:00");
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(this, 1000L);
      }
    }
  };

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }


  @Override
  protected final String getActivityType() {
    return "Audio";
  }


  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio239906_activity_title);
  }


  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }


  /**
   * The base class uses the result to decide whether this screen may be shown; the check goes
   * through the static activityState.
   */
  @Override
  protected final boolean checkActivityState() {
    return activityState.check(this, "none");
  }


  /**
   * Inflates the controls and list, restores the saved state, then starts loading the playlist or
   * builds it at once, depending on how its tracks are defined.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio239906_activity_title);

    // The music controls stub is replaced by its layout. setInflatedId(View.NO_ID) leaves the
    // inflated view with the id from its own layout, and a failed inflate hides the stub.
    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(View.NO_ID);
      View controls = musicControls.inflate();
      if (controls == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    // The play and pause buttons are cached in fields because setPlayPauseVisible toggles them
    // often; the other buttons only need their click listener set here.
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

    ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }

    ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // The list is placed in a LinearLayoutManager, which savePlaylistState and
    // refreshPlaylistAdapter use to save and restore the scroll position.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // true while a track info dialog is shown or still being fetched
    boolean restoringTrackInfo;
    // Everything saved by onSaveInstanceState is read back here, before the playlist is loaded,
    // because the load below depends on whether track info is being restored.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastInvalidTrackHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item means a track info fetch was under way, which counts as restoring
      // track info for the playlist load below.
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // The saved status text is shown right away, so the title line does not go blank after a
      // rotation.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      pendingRequestType = savedInstanceState.getInt("PendingPermissionType", -1);
      pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
    }
    else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 means the intent asked for no autoplay.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;
    // The manager is asked for work only when it is not already loading or expanding. Otherwise
    // the broadcast from the work already running delivers the playlist.
    if (!Audio239906_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio239906_track_types, R.array.Audio239906_track_files);
      // An expandable playlist is loaded from the saved JSON with a maximum age of 86400000 ms,
      // which is 24 × 60 × 60 × 1000, one day. When track info is shown or being restored, 0 is
      // passed instead.
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxPlaylistAge;
        if (showingTrackInfo || restoringTrackInfo) {
          maxPlaylistAge = 0L;
        }
        else {
          maxPlaylistAge = 86400000L;
        }
        loadPlaylist(maxPlaylistAge);
      }
      else {
        // A non-expandable playlist is built at once from the resource arrays, carrying the stored
        // shuffle and repeat modes, so no broadcast is needed.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio239906/playlist_351664_214224_239906";
        Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio239906_track_files, R.array.Audio239906_track_titles,
            R.array.Audio239906_track_descriptions, R.array.Audio239906_track_types);
        tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.ownerClass = getClass().getName();

        currentPlaylist = tracks.build();
        refreshPlaylistAdapter();
      }
    }
    else {
      // While the manager is busy, both flags are worked out again only on a fresh start, since a
      // restored bundle already holds them. Progress is shown only if it is expanding.
      if (savedInstanceState == null) {
        playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio239906_track_types, R.array.Audio239906_track_files);
      }
      if (Audio239906_PlaylistManager.isExpanding(this)) {
        expandRefreshAction();
      }
    }

    // The hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColors take the colour from the toolbar theme.
    applyThemeColors(-1);
  }


  /**
   * With -1, the primary colour is read from the toolbar theme; any other value is used as it is.
   * The secondary colour is the theme's inactive colour derived from the primary. Play, pause,
   * previous, next and the time and title texts take the primary colour, and the shuffle and
   * repeat indicators the secondary. If no toolbar theme resolves, -1 keeps the previous primary
   * colour and the secondary equals it.
   */
  private void applyThemeColors(int themeColor) {
    if (themeColor == -1) {
      int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, themeResId));
      }
    }
    else {
      primaryColor = themeColor;
    }
    secondaryColor = primaryColor;

    int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, themeResId), primaryColor);
    }

    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView statusText = (TextView)findViewById(R.id.track_title);
    if (statusText != null) {
      statusText.setTextColor(primaryColor);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(primaryColor);
    }
    ImageView prevIcon = (ImageView)findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = (ImageView)findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView modeIcon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (modeIcon != null) {
      modeIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView allIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (allIcon != null) {
      allIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(primaryColor);
    }
  }


  @Override
  protected final void applyColors(int musicControlsColor, int themeColor) {
    // -1 leaves the controls' background as it was, while the theme colours are still applied.
    if (musicControlsColor != -1) {
      this.musicControlsColor = musicControlsColor;

      LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(this.musicControlsColor);
      }
    }

    applyThemeColors(themeColor);
  }


  /**
   * Returns "audio_event": "Audio" lower-cased is "audio", followed by "_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }


  /**
   * Binds the audio and cache services and registers the four receivers. Each step is guarded, so
   * a repeated onStart without onStop between them does not bind or register twice.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // The service is bound with BIND_AUTO_CREATE using the START action and player type 0;
    // audioServiceConnection finishes the setup once the service connects.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      Intent startIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // A receiver is registered only while its field is null, and onStop unregisters it and sets
    // the field back to null, so there is at most one registration per start.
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
      IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239906.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239906.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239906.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // The cache service is started so that downloads outlive this screen, and bound to take its
    // requests; its broadcasts refresh the rows, which show each track's cache state.
    if (!cacheServiceBound) {
      Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
      startService(cacheIntent);
      // Starting the service before binding keeps it running after this screen unbinds in onStop.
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

    // Shows the no-track state until the audio service connects and draws the real state.
    updatePlaybackControls();
  }


  /**
   * When returning to an expandable playlist, it is expanded again if the manager reports
   * EXPANDED, or reloaded with a one-day maximum age if it reports SAVED. Any other status causes
   * no playlist work.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio239906_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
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
    // nothing
  }


  /**
   * Stores the scroll position and the playlist's player state and current track each time the
   * screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();

    savePlaylistState();
    retainingInstance = false;
  }


  @Override
  public final void refreshAds() {
    super.refreshAds();

    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }


  /**
   * Undoes everything onStart set up. The playlist is saved first, unless the manager is already
   * saving or expanding.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio239906_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // A running cache sync is cancelled, so it does not redraw the list after the screen stops.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding also covers a bind still in progress, which is why serviceBinding is checked too.
    if (serviceBound || serviceBinding) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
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

    // Clearing the cached views makes later updates look them up again, and updatePlaybackControls
    // treats a null title view as a reason to reload the title from the service.
    trackTitleView = null;
    seekBar = null;

    collapseRefreshAction();
  }


  /**
   * The metadata task is cancelled and the pending item dropped so no fetch result is posted to a
   * destroyed screen; the blinker is stopped for the same reason.
   */
  @Override
  protected void onDestroy() {
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;

    audioService = null;

    if (titleBlinker != null) titleBlinker.stop();
    super.onDestroy();
  }


  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }


  /**
   * Saves the track info state, the refresh state, the title text and any pending permission
   * request, which onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastInvalidTrackHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll position is read from the dialog's scroll view only while it is showing;
    // otherwise the key is left out and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View contentView = trackInfoView.findViewById(R.id.scrollview);
      if (contentView != null) {
        trackInfoScrollY = contentView.getScrollY();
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
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }


  /**
   * Asks the playlist manager to build the playlist again from the resource arrays. A target
   * playlist with this screen's id, modes and owner class is handed to the manager first, then the
   * EXPAND intent carries the array ids and the JSON file name, with a request to save after
   * expanding. The result arrives as PLAYLIST_EXPANDED, and progress is shown until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239906.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio239906_PlaylistManager.class);

    Playlist.PlaylistExpander target = new Playlist.PlaylistExpander(this);
    target.id = "Audio239906/playlist_351664_214224_239906";
    target.loadMode = Playlist.LoadMode.AUTOMATIC;
    target.shuffleMode = getShuffleMode();
    target.repeatMode = getRepeatMode();
    target.ownerClass = getClass().getName();

    Audio239906_PlaylistManager.setPlaylist(target.build());

    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239906_track_files);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239906_track_titles);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239906_track_descriptions);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239906_track_types);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239906_playlist.json");
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    expandRefreshAction();
  }


  /**
   * Creates the adapter the first time and afterwards only swaps its playlist, so the list keeps
   * its adapter across reloads.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio239906);
      recyclerView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(currentPlaylist);
      }
    }
    // The scroll position comes from this activity's own preferences, which savePlaylistState
    // writes, not from the shared file behind getPrefs.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    // The same autoplay rule as in onServiceConnected. Without a service, a pending autoplay index
    // is left for the connection to handle. With neither kind of autoplay pending, the method
    // returns before touching the flags.
    if (currentPlaylist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      }
      else if (autoPlayPending) {
        boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(0);
        }
      }
      else {
        return;
      }
      autoPlayPending = false;
    }
  }


  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
   */
  @Override
  public final void onTrackSelected(int position) {
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getString(R.string.Audio239906_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio239906");
  }


  /**
   * Marks the track as current in this playlist, gives the whole playlist to the service and
   * starts it with a play intent for that index. Nothing happens unless the service is connected
   * and the adapter has an item at that position.
   */
  private void playTrack(int position) {
    if (currentPlaylist != null) {
      currentPlaylist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(position);
    }

    if (item != null && audioService != null) {
      audioService.setPlaylist(currentPlaylist);
      audioService.startPosition = 0;
      audioService.setResumePlayback(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
      startService(intent);

      // The title view is dropped so the next control refresh takes the title from the new track.
      trackTitleView = null;
      // If the connection was lost, the play intent is also used to bind again, and
      // onServiceConnected redraws the controls. Otherwise they are redrawn now.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updatePlaybackControls();
      }
    }
  }


  /**
   * A named preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys, unlike
   * getPreferences, which is private to this activity class.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);
  }


  /**
   * Applies the mode to the service and to this playlist, updates the icon and stores the mode
   * name with commit, which writes synchronously. A toast appears only for a non-empty message,
   * and the menu passes null.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (currentPlaylist != null) {
      currentPlaylist.repeatMode = mode;
    }
    updateRepeatIcon(mode);

    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }


  /**
   * Sets the mode on both playlists and reshuffles when switching to SHUFFLE.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        currentPlaylist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's playlist is shuffled only when currentPlaylist is null or hasSameItems
        // reports a difference. A playlist matching this screen's, which may be the same instance
        // adopted in onServiceConnected, is therefore not shuffled a second time.
        boolean replayListShuffled = currentPlaylist == null || !servicePlaylist.hasSameItems(currentPlaylist);
        if (replayListShuffled) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);

    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }


  /**
   * The stored preference wins, with OFF as its default, so the fallbacks below apply only when no
   * preferences object is returned. Enum.valueOf throws IllegalArgumentException if the stored
   * name is not a RepeatMode constant.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (currentPlaylist != null) {
        mode = currentPlaylist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }


  /**
   * Same lookup as getRepeatMode, with SEQUENTIAL as the default under PLAYLIST_MODE.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (currentPlaylist != null) {
        mode = currentPlaylist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }


  /**
   * Stores the first row that is fully on screen, the playlist's player state and its current
   * index. RecyclerView.NO_POSITION, returned when no row is fully visible, is stored as 0.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);

          if (currentPlaylist != null) {
            editor.putString("playerState", currentPlaylist.playerState.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }


  /**
   * The share item is forced onto the action bar with its icon. The refresh item is kept only when
   * needRefreshAction is set, and is held in refreshMenuItem so the progress can be expanded or
   * collapsed later.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A progress request made before the menu existed is applied now.
      if (startProgressWhenReady) {
        expandRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.addCommonMenuItems(inflater, menu);
  }


  /**
   * Checks the submenu entries that match the stored modes each time the menu opens; any shuffle
   * mode other than SEQUENTIAL checks the on entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int id = R.id.shuffle_mode_off;
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          id = R.id.shuffle_mode_off;
        }
        else {
          id = R.id.shuffle_mode_on;
        }
        MenuItem selectedMenuItem = subMenu.findItem(id);
        if (selectedMenuItem != null) {
          selectedMenuItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;

        switch (mode) {
        case OFF:
          id = R.id.repeat_mode_off;
          break;

        case ONE_TRACK:
          id = R.id.repeat_mode_single;
          break;

        case ALL_TRACKS:
          id = R.id.repeat_mode_all;
          break;

        default:
          break;
        }

        MenuItem selectedMenuItem = subMenu.findItem(id);
        if (selectedMenuItem != null) {
          selectedMenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }


  /**
   * handled decides whether the base class also sees the item. The shuffle choices leave it false,
   * so they are passed on after the mode is set. A repeat choice with no playlist is passed on
   * without changing anything.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
    case R.id.stop:
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
      break;

    case R.id.refresh: {
      // The scroll position is saved before the playlist is rebuilt. The event is logged twice,
      // once with this screen's label and once with a null label.
      savePlaylistState();
      expandPlaylist();

      getEventName();
      getString(R.string.Audio239906_activity_title);
      Analytics.logEvent("Audio", "Refresh", "Audio239906");
      Analytics.logEvent("Audio", "Refresh", null);

      handled = true;
      break;
    }

    case R.id.share:
      // Built in order of preference: from the service's current track, then from this playlist's
      // current item, then from NowPlayingFormatter. For example, with a service playing a URL
      // item titled "Song", the text is the listening_to string around "Song", a space, then the
      // item's source.
      String text = "";
      if (audioService != null && audioService.hasTrack()) {
        String trackTitle = audioService.getNowPlayingText();
        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, trackTitle);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isUrl()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += currentItem.source;
        }
      }
      else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
        text = getNowPlayingLabel(currentPlaylist.getCurrentItem());
      }
      if (text.length() == 0) {
        text = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentTrackIndex));
      }

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(shareIntent);

      handled = true;
      break;

    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;

    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;

    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
    }

    return (handled) ? true : super.onOptionsItemSelected(item);
  }


  /**
   * Only checks that the service holds this playlist, not that it is playing, so a paused or
   * stopped service on the same playlist also counts.
   */
  private boolean isPlaylistPlaying() {
    return (audioService != null && currentPlaylist != null &&
        currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
  }


  /**
   * Each entry's group id names the action and its item id carries the row position, which
   * onContextItemSelected reads back.
   */
  @Override
  public final void populateContextMenu(ContextMenu menu, int position) {
    if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
      AudioItem item = currentPlaylist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info (group 6) is offered only when the row has an item.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Setting a ringtone is offered only on devices with phone hardware.
      if (ringtoneEnabled && isPhoneCapable()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
      // cancelled while queued or downloading (13) and deleted from it once there (19).
      if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
        // Without a connected cache service, an empty cache entry decides which download entries
        // appear.
        CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
        if (cacheItem.saved) {
          menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
        else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
          menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        else {
          menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
      }
    }
  }


  /**
   * Dispatches on the group id set in populateContextMenu, with the item id as the row position.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();

    // An item id of -1 carries no row, so the base class handles it.
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    Intent shareIntent = null;
    AudioItem audioItem = null;
    switch (groupId) {
    case 1:
      // Setting a system sound needs the write-settings permission first, then the storage check
      // in saveAudioWithPermission. Without write settings, the system settings screen is opened
      // and onActivityResult resumes the request.
      if (ringtoneEnabled) {
        if (canWriteSettings()) {
          saveAudioWithPermission(1, position);
        }
        else {
          requestWriteSettingsPermission(1, position);
        }
      }
      break;

    case 13:
      if (currentPlaylist != null && audioCacheService != null) {
        audioItem = currentPlaylist.getItem(position);
        if (audioItem != null) {
          audioCacheService.cancelDownload(audioItem.source);
        }
      }
      break;

    case 2:
      if (notificationEnabled) {
        if (canWriteSettings()) {
          saveAudioWithPermission(2, position);
        }
        else {
          requestWriteSettingsPermission(2, position);
        }
      }
      break;

    case 3:
      if (alarmEnabled) {
        if (canWriteSettings()) {
          saveAudioWithPermission(3, position);
        }
        else {
          requestWriteSettingsPermission(3, position);
        }
      }
      break;

    case 4:
      if (shareEnabled) {
        if (currentPlaylist != null) {
          audioItem = currentPlaylist.getItem(position);
          if (audioItem != null) {
            // getNowPlayingLabel already wraps its text in listening_to, and returns an empty
            // string when the item has neither a title nor a source.
            String text = getNowPlayingLabel(audioItem);
            if (text.length() == 0) {
              text = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentTrackIndex));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
          }
          else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }

      break;

    case 6:
      if (currentPlaylist != null) {
        audioItem = currentPlaylist.getItem(position);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          // Dialog 3 is the progress dialog, and its onPrepareDialog starts the fetch for the
          // stored item.
          pendingItem = audioItem;
          showDialog(3);
        }
      }
      break;

    case 11:
      if (currentPlaylist != null) {
        audioItem = currentPlaylist.getItem(position);
        if (audioItem != null) {
          boolean cacheable = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
          if (cacheable) {
            // Each PendingIntent gets its own request code from RequestCodes.next(), because
            // PendingIntents that differ only in extras would otherwise be treated as one.
            int pendingRequestId = RequestCodes.next();
            // Both are immutable, as Android 12 and later require a mutability flag.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            // The PendingIntent flag only exists from API 23, so older devices pass 0 above. The
            // play intent carries the track index, playlist id, manager prefix, title and a nested
            // PendingIntent that reloads the playlist JSON.
            Playlist playlist = currentPlaylist;
            String fromUri = audioItem.source;
            String title = audioItem.title;

            Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239906_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
            }
            Intent loadIntent = Audio239906_PlaylistManager.createLoadIntent(this, "Audio239906_playlist.json");
            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags);
            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

            PendingIntent pendingIntent = PendingIntent.getService(this, pendingRequestId, playIntent, flags);
            if (pendingIntent != null) {
              // The play PendingIntent goes to the cache service with the download. When the
              // service is not bound, the same request goes as a DOWNLOAD intent with AUTOPLAY
              // true.
              if (audioCacheService != null) {
                audioCacheService.enqueueDownload(fromUri, false, true, pendingIntent);
              }
              else {
                Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", fromUri);
                cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(cacheIntent);
              }
              getEventName();
              getString(R.string.Audio239906_activity_title);
              Analytics.logEvent("Audio", "Play", "Audio239906");
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
      }
      break;

    case 12:
      if (currentPlaylist != null) {
        audioItem = currentPlaylist.getItem(position);
        if (audioItem != null) {
          boolean cacheable = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
          if (cacheable) {
            // Only downloads, with AUTOPLAY false when it has to go through an intent.
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.source);
            }
            else {
              Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
              cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
        }
      }
      break;

    case 14:
      // Groups 14 and 15 both play the row's track and log a play event.
      playTrack(position);

      getEventName();
      getString(R.string.Audio239906_activity_title);
      Analytics.logEvent("Audio", "Play", "Audio239906");
      break;

    case 15:
      playTrack(position);

      getEventName();
      getString(R.string.Audio239906_activity_title);
      Analytics.logEvent("Audio", "Play", "Audio239906");
      break;

    case 16:
      // Pause (16) and stop (17) act only when the row is the service's current track on this
      // playlist.
      if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
        if (currentPlaylist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      break;

    case 17:
      if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
        if (currentPlaylist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      break;

    case 18:
      // Rewinds the row: the current track is sought to 0, and the stored playback position for
      // its source is reset to 0 in either case. The whole list is redrawn afterwards so the row
      // shows the change.
      if (audioService != null && currentPlaylist != null) {
        boolean changed = false;
        boolean playable = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
        if (playable) {
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
          audioService.seekTo(0);

          if (audioCacheService != null) {
            audioCacheService.setPlaybackPosition(currentPlaylist.getSource(position), 0);
          }
          changed = true;
        }
        else if (audioCacheService != null) {
          audioCacheService.setPlaybackPosition(currentPlaylist.getSource(position), 0);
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

    case 19:
      if (currentPlaylist != null) {
        audioItem = currentPlaylist.getItem(position);
        if (audioItem != null) {
          if (audioCacheService != null) {
            audioCacheService.deleteDownload(audioItem.source);
          }
          else {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
            startService(cacheIntent);
          }
        }
      }
      break;

    default:
      return super.onContextItemSelected(item);
    }

    // Every group handled above reports the item as consumed, even when a condition stopped the
    // action.
    return true;
  }


  /**
   * The request is recorded before any dialog, so onRequestPermissionsResult and the rationale
   * buttons can finish or clear it. Once storage permission is granted, request 1 sets a ringtone
   * (type 1), 2 a notification sound (type 2) and 3 an alarm sound (type 4). Other request codes
   * do nothing.
   */
  private void saveAudioWithPermission(int requestCode, int trackIndex) {
    pendingRequestType = requestCode;
    pendingTrackIndex = trackIndex;

    final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // pendingRequestType is used as the request code, so onRequestPermissionsResult can
              // map it back to a sound type.
              ActivityCompat.requestPermissions(Audio239906.this, new String[]{permission}, pendingRequestType);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestType = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        };

        showPermissionRationale(getString(R.string.file_save_permission_request), onClick, onCancel);
      }
      else {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
      }
    }
    else {
      switch (requestCode) {
      case 1:
        setAudioAsType(trackIndex, 1);
        break;
      case 2:
        setAudioAsType(trackIndex, 2);
        break;
      case 3:
        setAudioAsType(trackIndex, 4);
        break;
      default:
        break;
      }
      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }


  /**
   * The same click listener handles both buttons and switches on which one was pressed; the cancel
   * listener covers back presses and taps outside.
   */
  private void showPermissionRationale(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
    AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create();
    dialog.show();
  }


  /**
   * Finishes a sound request once permission is granted, using the stored track index. The pending
   * request is cleared afterwards for every code, including ones passed to the base class. An
   * empty grantResults array, as from an interrupted request, does nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAudioAsType(pendingTrackIndex, 1);
      }
      break;

    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAudioAsType(pendingTrackIndex, 2);
      }
      break;

    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAudioAsType(pendingTrackIndex, 4);
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }


  /**
   * Explains the need for write-settings access, then opens the system page for this package with
   * request code 50; onActivityResult picks up the answer.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestType = requestCode;
    pendingTrackIndex = trackIndex;

    DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
          startActivityForResult(intent, 50);
          break;

        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRequestType = -1;
          pendingTrackIndex = -1;
          break;
        }
      }
    };

    DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    };

    showPermissionRationale(getString(R.string.write_settings_permission_request), onClick, onCancel);
  }


  /**
   * Before API 23 there is no separate write-settings grant, so the answer is always true there.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }

    return result;
  }


  /**
   * Ends the fetch and shows the result on the handler's thread: progress dialog 3 is removed and
   * dialog 2 opens scrolled to the top. The analytics label depends on isValidTrackHtml for the
   * item's source.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata status) {
    currentTask = null;
    pendingItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {

        @Override
        public final void run() {
          removeDialog(3);
          setTrackInfo(item, status);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          if (isValidTrackHtml(item.source)) {
            Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
            return;
          }
          Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
        }
      });
    }
  }


  /**
   * Blanks the track-info fields before a fetch's result fills them.
   */
  void clearTrackInfo() {
    // Empty strings, not null, so refreshTrackInfoViews hides each section.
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
    currentTask = null;
    pendingItem = null;
  }


  /**
   * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
   * is refreshed this way each time it is prepared.
   */
  void refreshTrackInfoViews() {
  // Does nothing unless the info is meant to be shown and the dialog view exists.
  if (showingTrackInfo && trackInfoView != null) {
    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
    if (titleText != null) {
      if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        titleText.setText(trackInfoTitle);
      }
      else {
        titleText.setText(getString(R.string.track_has_no_title));
      }
    }

    // Each optional field shows its heading, divider line and text together, or hides all three
    // with GONE, so an empty field leaves no gap.
    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    View artistLine = trackInfoView.findViewById(R.id.artist_line);
    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
    }
    else {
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
    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
    }
    else {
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
    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
    }
    else {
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
    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
    }
    else {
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
    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          // restore the scroll position once the text has been laid out
          scrollView.post(new Runnable() {

            @Override
            public final void run() {
              scrollView.scrollTo(0, trackInfoScrollY);
            }
          });
        }
        // The method returns as soon as the description is shown, with the scroll position restore
        // queued.
        return;
      }
    }
    else {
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
    return;
  }
  }


  /**
   * A null source is never valid; any other source is valid unless it equals lastInvalidTrackHtml.
   * With lastInvalidTrackHtml null, every non-null source is valid.
   */
  private boolean isValidTrackHtml(String uri) {
    return uri != null && !uri.equals(lastInvalidTrackHtml);
  }


  /**
   * Dialog 2 shows track info and dialog 3 shows progress while it is fetched. Managed dialogs are
   * cached by id, which is why dialog 3 is removed after each fetch, so the next showDialog(3)
   * builds it afresh.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
    case 2:
      // The inflated view is kept so refreshTrackInfoViews and onSaveInstanceState can reach its
      // children.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          }).create();
      break;

    case 3: {
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public final void onCancel(DialogInterface dialog) {
          // Cancelling the progress dialog cancels the fetch and removes the dialog, but only
          // while a task is running.
          if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
            pendingItem = null;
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
   * onPrepareDialog runs each time a dialog is shown: dialog 2 is filled from the fields, and
   * dialog 3 starts the fetch for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      refreshTrackInfoViews();
    }
    else if (id == 3) {
      final AudioItem item = pendingItem;
      if (item != null) {
        // Live streams get their status from MetadataFetchTask when the source is valid; otherwise
        // the dialog shows the item with empty stream metadata.
        if (item.type.isLiveStream()) {
          if (isValidTrackHtml(item.source)) {
            pendingItem = item;
            MetadataFetchTask statusTask = new MetadataFetchTask(new Audio239906_TrackInfoResultListener(this, item));
            currentTask = statusTask;
            statusTask.execute(new String[]{item.source});
            return;
          }
          showTrackInfo(item, StreamMetadata.empty());
          return;
        }
        pendingItem = item;
        MetadataCallback infoListener = new MetadataCallback() {

          @Override
          public void onMetadataLoaded(final TrackMetadata metadata) {
            // A file without readable tags gives no metadata, and its fields stay empty.
            final String title = metadata != null ? metadata.title : null;
            // Every field stays null when no metadata arrives.
            final String album = metadata != null ? metadata.album : null;
            final String artist = metadata != null ? metadata.artist : null;
            final String year = metadata != null ? metadata.year : null;
            currentTask = null;
            pendingItem = null;
            // The callback's thread is not assumed, so the dialogs are switched through the UI
            // handler. The title falls back to the item's title when the tags give none.
            if (uiHandler != null) {
              uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                  removeDialog(3);
                  trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                  trackInfoAlbum = album;
                  trackInfoArtist = artist;
                  trackInfoYear = year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
          }
        };
        // Asset items are opened from the app's assets, under the playlist folder when one is set.
        // For example, folder "audio" and source "a.mp3" open "audio/a.mp3", while an empty folder
        // opens "a.mp3".
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(infoListener);
          currentTask = assetTask;
          try {
            String uri = item.source;
            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          }
          catch (IOException e) {
            // If the asset cannot be opened, the info dialog shows what the item itself says.
            e.printStackTrace();
            if (uiHandler != null) {
              uiHandler.post(new Audio239906_TrackInfoFallbackRunnable(this, item));
            }
            return;
          }
        }
        // Any other item is read by FileInfoTask from its source string.
        FileInfoTask urlTask = new FileInfoTask(infoListener);
        currentTask = urlTask;
        urlTask.execute(new String[]{item.source});
        return;
      }
      // With no pending item, an error runnable is posted and the case is logged.
      if (uiHandler != null) {
        uiHandler.post(new Audio239906_UnableToGetTrackInfoRunnable(this));
      }
      Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
    }
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 50 comes back from the write-settings screen, and the permission is checked again
    // rather than trusting the result code. If it is granted, the stored request continues through
    // the storage permission check.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestType != -1 && pendingTrackIndex != -1) {
          saveAudioWithPermission(pendingRequestType, pendingTrackIndex);
        }
      }
      else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }


  private void setTrackInfo(AudioItem item, StreamMetadata status) {
    // Status is compared by reference with StreamMetadata.empty(). A non-empty status adds the
    // song title under the item title, separated by two line separators, and builds a five-line
    // stream summary.
    if (status != null && status != StreamMetadata.empty()) {
      // The stream summary is assembled from the status fields, one per line.
      String property = System.getProperty("line.separator");
      if (status.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + property + property + status.getSongTitle();
      }
      else {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast = new StringBuilder()
          .append(getString(status.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
          .append(getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners)).append(property)
          .append(getString(R.string.metadata_peak_listeners, status.peakListeners)).append(property)
          .append(getString(R.string.metadata_max_listeners, status.maxListeners)).append(property)
          .append(getString(R.string.metadata_bitrate, status.bitrate)).toString();
    }
    else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Streams carry no tags here, so artist, album and year are cleared and their sections stay
    // hidden.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }


  // Hands the loaded playlist to the audio service, keeping its current track where possible.
  private void syncServicePlaylist(Playlist playlist) {
    // Nothing is sent without a service and a playlist, and a service with no playlist simply
    // receives the new one.
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.validate();
        // When the service plays a different playlist, the method returns without touching the
        // service. Otherwise the service's current track is looked up in the new playlist.
        if (!servicePlaylist.isIdenticalTo(currentPlaylist)) {
          if (!servicePlaylist.isSamePlaylist(playlist)) {
            return;
          }
          // The service's own index is trusted only if its item matches what the service is
          // playing. Otherwise the playing item is searched for in the new playlist, first as an
          // item, then by source. For example, if the service plays a source found at index 5 of
          // the new list, index 5 becomes current.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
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
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        // The service's player state is copied onto the new playlist, so the list shows the same
        // playing or paused state.
        playlist.playerState = audioService.getPlayerState();
      }
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
    }
  }


  /**
   * Checks on a background thread that cache entries agree with the files on disk and with the
   * track the service is playing, then redraws the list if anything changed. The activity field is
   * read without a null check, so it must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    Audio239906 activity;


    @Override
    protected final void onCancelled() {
      // nothing
    }


    @Override
    protected final void onPostExecute(Boolean needsUpdate) {
      // A cancelled run never redraws, and the adapter is touched only here, on the UI thread.
      if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }


    @Override
    protected final Boolean doInBackground(Object... params) {
      boolean needsUpdate = false;

      if (activity.currentPlaylist != null && activity.audioCacheService != null) {
        // With caching turned off, fileExists stays false below, so every saved entry loses its
        // saved flag and downloaded entries go back to READY.
        boolean cachingEnabled = CacheSettings.isEnabled();
        // With auto download on, entries still QUEUED start downloading in the branch where the
        // service is connected.
        boolean autoCacheItems = CacheSettings.isAutoDownloadEnabled();

        // Without an audio service, only the file checks run; play states are left as they are.
        if (activity.audioService == null) {
          int count = activity.currentPlaylist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.currentPlaylist.getItem(i);
            if (item == null) {
              continue;
            }
            String key = item.source;
            if (activity.audioCacheService.isLoaded(key)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(key);
              if (cacheItem.saved) {
                boolean fileExists = false;
                // Saved entries whose file is missing or whose path is empty are marked unsaved.
                // Downloaded entries are marked saved when the file exists, or reset to READY when
                // it does not.
                if (cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                  fileExists = new File(activity.audioCacheService.getPath(key)).exists();
                }
                if (!fileExists) {
                  activity.audioCacheService.setSaved(key, false);
                  needsUpdate = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean fileExists = false;
                if (cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                  fileExists = new File(activity.audioCacheService.getPath(key)).exists();
                }
                if (fileExists) {
                  activity.audioCacheService.setSaved(key, true);
                }
                else {
                  activity.audioCacheService.setStatus(key, CacheItem.CacheState.READY);
                }
                needsUpdate = true;
              }
            }
          }
        }
        else {
          // When the service plays another playlist, the current item is an empty item, so no row
          // counts as current.
          boolean isSamePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = null;
          if (isSamePlaylist) {
            currentItem = activity.audioService.getCurrentItem();
          }
          else {
            currentItem = AudioItem.empty();
          }

          int count = activity.currentPlaylist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.currentPlaylist.getItem(i);
            if (item == null) {
              continue;
            }
            String key = item.source;
            boolean isCurrent = item.isSameItem(currentItem);
            if (activity.audioCacheService.isLoaded(key)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(key);
              if (cacheItem.saved) {
                boolean fileExists = false;
                if (cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                  fileExists = new File(activity.audioCacheService.getPath(key)).exists();
                }
                if (!fileExists) {
                  activity.audioCacheService.setSaved(key, false);
                  needsUpdate = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean fileExists = false;
                if (cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                  fileExists = new File(activity.audioCacheService.getPath(key)).exists();
                }
                if (fileExists) {
                  activity.audioCacheService.setSaved(key, true);
                }
                else {
                  activity.audioCacheService.setStatus(key, CacheItem.CacheState.READY);
                }
                needsUpdate = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              if (autoCacheItems && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.download(item.source);
                }
              }
              else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                if (!isSamePlaylist || !isCurrent) {
                  activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                  needsUpdate = true;
                }
              }
            }

            // The current row takes its state straight from the service (STREAMING, PLAYING or
            // PAUSED), whether or not the cache had loaded that entry.
            if (isSamePlaylist && isCurrent) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                }
                else {
                  activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                }
                needsUpdate = true;
              }
              else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                needsUpdate = true;
              }
            }
          }
        }
      }
      else if (activity.currentPlaylist != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      return new Boolean(needsUpdate);
    }
  }


  /**
   * Applies the audio service's broadcasts to the controls, but only while the service holds this
   * screen's playlist; all others are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlaylistPlaying()) {
        if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
          String stateValue = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
          intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

          // Enum.valueOf expects the extra to name a PlaybackState constant exactly.
          AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateValue);
          switch (newState) {
          // Preparing shows the pause button and resets progress to 0:00 before the track starts.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            setPlayPauseVisible(true);

            startTitleBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          case Stopped:
            // seekBar may have been cleared by onStop, so it is looked up again here.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");

            setPlayPauseVisible(false);
            startTitleBlink();

            // The title is blanked only if it does not already read no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            // Playing redraws all controls, which also restarts the once-a-second progress
            // updates.
            updatePlaybackControls();
            setPlayPauseVisible(true);
            startTitleBlink();
            break;

          case Paused:
            setPlayPauseVisible(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;

          default:
            break;
          }

          // Every state change redraws the list, since rows show playback state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int value = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
            seekBar.setProgress(value);
            setCurrentTime(TimeFormatter.format(value));
          }
        }
        else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String value = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
          // An empty text becomes no_track. While the service is stopped, a title other than
          // no_track is blanked, so old text does not linger.
          if (value == null || value.length() == 0) {
            value = getString(R.string.no_track);
          }
          else if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              value = "";
            }
          }
          setTrackTitle(value);
        }
        else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }


  /**
   * Any of the four cache broadcasts redraws every row, since a row's download entry depends on
   * its cache state.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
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
   * Applies the playlist manager's results: loaded and expanded playlists replace the current one,
   * a failed load starts an expansion, and an expansion error ends the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      boolean isPlaying = false;
      if ("com.dalvitix.dev18.hebrewaudiobible.Audio239906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Checked before currentPlaylist is replaced, so it compares the service against the old
        // playlist. A service with no playlist also counts.
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
          isPlaying = true;
        }
        // The stored modes override whatever modes the loaded playlist carried.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist target = Audio239906_PlaylistManager.getPlaylist();
        if (target != null) {
          currentPlaylist = target;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;

          syncServicePlaylist(currentPlaylist);

          refreshPlaylistAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // The loaded playlist is written back through the manager right away.
          savePlaylist();

          if (isPlaying) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }

          updatePlaybackControls();

          if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }
      }
      else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no saved playlist could be used, it is built again from the resource arrays.
        expandPlaylist();
      }
      else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as for a loaded playlist, without saving, since the expand request already
        // asked the manager to save, and the refresh progress is collapsed.
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
          isPlaying = true;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist target = Audio239906_PlaylistManager.getPlaylist();

        if (target != null) {
          currentPlaylist = target;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;

          syncServicePlaylist(currentPlaylist);

          refreshPlaylistAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (isPlaying) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }
        }
        collapseRefreshAction();
      }
      else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239906.PlaylistManager.broadcast.ERROR".equals(action)) {
        String value = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
        if (value != null) {
          // Enum.valueOf expects STATUS to name a PlaylistStatus constant; only an expansion error
          // changes anything on screen.
          switch (PlaylistStatus.valueOf(value)) {
          case ERROR_SAVING:
            break;

          case ERROR_LOADING:
            break;

          case ERROR_EXPANDING:
            collapseRefreshAction();
            break;

          default:
            break;
          }
        }
      }
    }
  }


  /**
   * Assumes a phone when no TelephonyManager is available, and returns false only when the phone
   * type is PHONE_TYPE_NONE.
   */
  private boolean isPhoneCapable() {
    boolean phoneCapable = true;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        phoneCapable = false;
      }
    }

    return phoneCapable;
  }


  /**
   * Hands the track to SetRingtoneService with its playlist folder and the sound type (1, 2 or 4).
   * Mounted external storage is required, live streams are refused, and type 1 is refused on
   * devices without phone hardware; each refusal shows a toast.
   */
  private void setAudioAsType(int index, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (currentPlaylist != null) {
        AudioItem item = null;
        if (currentPlaylist.isValidIndex(index)) {
          item = currentPlaylist.getItem(index);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!isPhoneCapable() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
          intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }


  /**
   * Maps 1, 2 and 4 to their labels and throws IllegalArgumentException for any other type.
   */
  private String getTypeLabel(int type) {
    String label = null;

    switch (type) {
    case 1:
      label = getString(R.string.ringtone);
      break;
    case 2:
      label = getString(R.string.notification_sound);
      break;
    case 4:
      label = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    return label;
  }


  /**
   * Builds the share text as the title with any artist, album and year in parentheses, plus the
   * uri when the item allows it. For example, title "Track 1", artist "A" and year "2001" give
   * "Track 1 (A, 2001)". An item without a title uses its uri alone. A non-empty result is wrapped
   * in the listening_to string.
   */
  private String getNowPlayingLabel(AudioItem item) {
    String text = "";

    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        text = title;
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        String artist = item.artist;
        if (artist != null && artist.length() > 0) {
          hasArtist = true;
        }
        String album = item.album;
        if (album != null && album.length() > 0) {
          hasAlbum = true;
        }
        String year = item.year;
        if (year != null && year.length() > 0) {
          hasYear = true;
        }
        // Present parts are joined by commas in the order artist, album, year. For example, album
        // "B" and year "2001" with no artist give "Track 1 (B, 2001)".
        if (hasArtist || hasAlbum || hasYear) {
          text += " (";
          if (hasArtist) {
            text += artist;
            if (hasAlbum) {
              text += ", " + album;
            }
            if (hasYear) {
              text += ", " + year;
            }
          }
          else if (hasAlbum) {
            text += album;
            if (hasYear) {
              text += ", " + year;
            }
          }
          else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        // The source follows the parentheses after a space, only when the item is a URL.
        if (item.isUrl()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.source;
        }
      }
      else {
        String uri = item.source;
        if (uri != null && uri.length() > 0) {
          text = item.source;
        }
      }
    }

    if (text.length() > 0) text = getString(R.string.listening_to, text);

    return text;
  }


  /**
   * Play, pause and stop need a connected service. Previous and next go through the service when
   * it holds this playlist; otherwise they only move this playlist's selection and redraw the
   * rows.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int id = v.getId();
    if (id == R.id.play) {
      // The whole playlist is given to the service, which plays its current index, or 0 when there
      // is no playlist.
      if (audioService != null) {
        audioService.setPlaylist(currentPlaylist);
        audioService.startPosition = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
        startService(intent);

        getEventName();
        getString(R.string.Audio239906_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239906");
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev) {
      if (isPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (currentPlaylist != null) {
        currentPlaylist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (currentPlaylist != null) {
        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      Playlist.ShuffleMode mode = getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode mode = getRepeatMode();
      // Each tap moves repeat one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
      // OFF.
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
   * Shows the refresh progress in the menu item. Before the menu exists, the request is remembered
   * and onCreateOptionsMenu applies it.
   */
  private void expandRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }


  /**
   * Clears any remembered request as well as collapsing the item.
   */
  private void collapseRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }


  /**
   * The seek bar is looked up again on each call. Without a service holding this playlist, the
   * controls are reset to the no-track state and disabled. Otherwise the bar gets the track's
   * duration as its maximum and the current position, and progress updates are scheduled while
   * playing.
   */
  private void updatePlaybackControls() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService == null || !isPlaylistPlaying()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        setPlayPauseVisible(false);

        setCurrentTime("0:00");
        setTotalTime("0:00");

        String title = getString(R.string.no_track);

        setTrackTitle(title);
        startTitleBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

        return;
      }
      seekBar.setEnabled(true);

      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());

        // The title is replaced only when none has been shown yet or it reads no_track, so text
        // set by broadcasts is kept.
        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }

        int duration = audioService.getDuration();
        if (duration != -1) {
          setTotalTime(TimeFormatter.format(duration));
        }
        else {
          setTotalTime("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
      else {
        seekBar.setProgress(0);
      }

      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
          // nothing
        }


        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
          // nothing
        }


        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only drags by the user seek, and the service is moved only when it holds this
          // playlist; the time label follows the drag in any case.
          if (fromUser && audioService != null) {
            if (isPlaylistPlaying()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
          }
        }
      });

      setPlayPauseVisible(audioService.isPlaying());
    }
  }


  /**
   * Asks the manager to load the saved JSON no older than maxAgeMillis; the answer comes back as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239906.PlaylistManager.action.LOAD", null, this,
        Audio239906_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239906_playlist.json");
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }


  /**
   * The intent carries only the file name, so the playlist itself is handed to the manager before
   * the service starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239906.PlaylistManager.action.SAVE", null, this,
        Audio239906_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239906_playlist.json");
    Audio239906_PlaylistManager.setPlaylist(currentPlaylist);
    startService(intent);
  }


  /**
   * Pause is shown only when playing and the service holds this playlist; play is shown otherwise,
   * so only one of the two is visible at a time.
   */
  private void setPlayPauseVisible(boolean playing) {
    boolean showingPause = playing && isPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showingPause) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showingPause) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }


  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      switch (mode) {
      case SEQUENTIAL:
        shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        // SHUFFLE keeps the current drawable and only tints it with the primary colour.
        shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }


  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      switch (mode) {
      case OFF:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      // ONE_TRACK swaps to the repeat-one drawable; both active modes are tinted with the primary
      // colour and OFF with the secondary.
      case ONE_TRACK:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

        repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }


  /**
   * One Toast is created and reused, so each new message replaces the text of the same toast.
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


  private void setTotalTime(String timeStr) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeStr);
    }
  }


  private void setCurrentTime(String timeStr) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeStr);
    }
  }


  /**
   * The last title given to setTrackTitle, kept even when the view is not found; it is saved as
   * StatusText and compared with no_track in several places.
   */
  private String statusText;
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }


  /**
   * Stops the blinker and leaves the current time view visible, and only when both exist.
   */
  private void startTitleBlink() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
}
