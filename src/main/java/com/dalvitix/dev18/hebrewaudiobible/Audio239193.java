/*
 * Runs an audio playlist screen: it shows the tracks in a RecyclerView, drives a bound playback
 * service through start intents and direct calls, and mirrors that service's state in the play and
 * pause buttons, the seek bar, the time labels and the shuffle and repeat icons. The playlist is
 * either built directly from resource arrays or, when expandable, loaded, expanded and saved by a
 * playlist-manager service that reports back through local broadcasts. A second bound service
 * keeps downloaded copies of tracks, and its broadcasts plus a background task keep each row's
 * cache state current. onStart sets up the bindings and receivers and onStop tears them down, so
 * the service fields can be null on most paths and are checked before use. Context menus add a
 * track-info dialog, sharing, download actions and setting a track as a system sound behind
 * permission prompts.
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
 * Handles clicks on its own control buttons as well as the adapter's row clicks and context-menu
 * requests, so refreshAdapter passes this activity to the adapter as all three listeners.
 */
public class Audio239193 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener
{
  /**
   * Checks against the static activityState, which is shared by every instance of this class and
   * so outlives any single screen.
   */
  @Override
  protected final boolean checkActivityState() {
    return activityState.check(this, "none");
  }
  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();
  private static boolean firstLaunch = true;
  private LocalBroadcastManager localBroadcastManager;
  private TrackInfoLoader trackInfoHolder;
  /**
   * Stays -1 in the code shown; it is read only when the fallback share text is built through
   * NowPlayingFormatter.getTitle.
   */
  int playerType = -1;
  /**
   * Auto-play requests wait here until both the playback service and the playlist exist; whichever
   * of onServiceConnected and refreshAdapter finds both present consumes them. autoPlayTrack holds
   * the launching intent's AutoPlayTrack extra, with -1 meaning no request.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;
  private int rotation = -1;
  private boolean retainingInstance;
  /**
   * bindRequested turns true as soon as bindService is called, while serviceBound turns true only
   * when onServiceConnected runs. onStart binds only when both are false, so a bind that is still
   * pending is not issued a second time, and onStop unbinds when either one is true.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Set from bindService's return value, so it is true as soon as the bind is accepted, before
   * onServiceConnected has run; onStop relies on it to decide whether to unbind.
   */
  private boolean cacheServiceBound;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Receives the playback service once it is bound and reconciles it with this screen, in order:
   * the UI is refreshed, the lists are matched up, and then any auto-play request is carried out.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The steps that follow check audioService for null before they use it.
      audioService = ((AudioService)((ServiceBinder)binder).serviceReference.get());
      serviceBound = true;
      refreshPlaybackUi();
      // If the service is already paused on this list, the current time starts blinking at once,
      // just as a Paused broadcast would make it.
      if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // Three cases. A service with no list, or with an empty one, receives this screen's list,
      // set to start at position 0 without resuming. A service that already holds the same list
      // keeps its own instance, which then replaces the local one so both sides share one object
      // and one current index, and the adapter is switched to it. A service playing a different
      // list is left untouched.
      if (playlist != null && audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
        }
        else if (playlist.isSamePlaylist(audioServicePlaylist)) {
          playlist = audioServicePlaylist;
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);

          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(audioServicePlaylist);
          }
        }

        // The requested track starts only if the service is stopped, or is paused on another list,
        // so audio that is playing is not interrupted. Example: with AutoPlayTrack 3 while the
        // service is playing anything, playback carries on unchanged, and the request is still
        // cleared so it cannot fire later.
        if (autoPlayTrack >= 0) {
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist())))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The shuffle and repeat icons are drawn from the stored preferences rather than from the
      // service's list.
      updateIndicatorsFromPreferences();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };
  /**
   * Connects to the download cache service. Until this runs, the context menu checks an empty
   * CacheItem, isCachedFileExists returns false, download and delete fall back to start intents,
   * and cancelling a download does nothing.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceReference.get());
      cacheServiceBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteCache("Audio239193_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      // A disconnect also drops trackInfoHolder, while audioCacheService itself keeps its
      // reference.
      trackInfoHolder = null;
    }
  };
  /**
   * Switches for the context menu. While ringtone, notification and alarm sounds are false, their
   * entries are not added and their handlers in onContextItemSelected return without acting;
   * sharing is on.
   */
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  /**
   * The system-sound request that is waiting on a permission prompt: code 1, 2 or 3 for ringtone,
   * notification or alarm, plus the playlist position, both -1 when nothing is waiting. They are
   * saved in the instance state because the settings page or the permission dialog can outlast
   * this activity instance.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * The last title passed to setTrackTitle; onSaveInstanceState keeps it across recreation.
   */
  private String statusText;
  /**
   * needRefreshAction keeps the refresh menu item for expandable lists. startProgressWhenReady
   * records a refresh-progress request made before the menu existed, and onCreateOptionsMenu
   * replays it.
   */
  private boolean needRefreshAction;
  private boolean startProgressWhenReady;
  private MenuItem refreshMenuItem;
  /**
   * The result of Playlist.isExpandable over the track arrays; it decides whether the list comes
   * through the playlist manager or is built directly in onCreate.
   */
  private boolean playlistExpandable;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  /**
   * The item whose info is being fetched for the progress dialog. It is saved as a parcelable, and
   * finding it on restore counts as a fetch still pending.
   */
  AudioItem pendingAudioItem;
  TrackInfoTask trackInfoTask;
  private Toast toast = null;
  private View trackInfoView;
  boolean showingTrackInfo;
  /**
   * Compared with an item's source by isNewInvalidPage. It is volatile, so a write made on another
   * thread is seen by the main thread, and it is saved and restored across recreation.
   */
  volatile String lastInvalidPageHtml;
  /**
   * Text for the track-info dialog, kept in fields so onPrepareDialog can redraw it and
   * onSaveInstanceState can keep it; trackInfoScrollY is the dialog's scroll offset.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  // Toggles the visibility of the current time while playback is paused
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        // blinkVisible names what the next run shows and is flipped on each run, so successive
        // runs alternate between visible and invisible.
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  private PlaylistCacheTask cacheTask;
  /**
   * Replaced by applyThemeColors when a toolbar theme is found; otherwise these initial values
   * stay in use.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private int toolbarBackgroundColor;

  /**
   * A private preferences file kept separate from getPreferences(0). This one holds REPEAT_MODE
   * and PLAYLIST_MODE, while the other holds the list position and the playlist state.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio239193_activity_title);

    // The controls layout takes the place of the stub, and a null result hides the stub. The
    // button lookups below tolerate controls that are missing.
    ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
    if (viewstub != null)
    {
      viewstub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated root keeps the id from its own layout.
      viewstub.setInflatedId(View.NO_ID);
      View childView = viewstub.inflate();
      if (childView == null) {
        viewstub.setVisibility(View.GONE);
      }
    }

    // Buttons are looked up lazily and cached in fields; a button that is absent from the layout
    // is skipped rather than wired.
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton btnPrev = (ImageButton)findViewById(R.id.prev);
    if (btnPrev != null) {
      btnPrev.setOnClickListener(this);
    }

    ImageButton btnNext = (ImageButton)findViewById(R.id.next);
    if (btnNext != null) {
      btnNext.setOnClickListener(this);
    }
    ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // The list view is required: it is dereferenced without a check here and again in playTrack. A
    // fixed size tells RecyclerView that changes in its contents do not change its own size.
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // trackInfoPending is true when the info dialog was showing, or a fetch was under way, at save
    // time; in that case the maximum age passed to loadPlaylist below becomes 0.
    boolean trackInfoPending;
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      // These keys must match the ones written in onSaveInstanceState; a missing key yields null,
      // false or the default given.
      lastInvalidPageHtml = savedInstanceState.getString("LastBad7Html");
      pendingAudioItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (pendingAudioItem != null) {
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
      // A restored title is painted at once, before the service reconnects and refreshPlaybackUi
      // runs.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      pendingRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
      pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
    }
    else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // The value is -1 when the extra is absent, which means no auto-play.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // While the manager service is busy, its result arrives later as a broadcast, so nothing is
    // built here. Otherwise an expandable list is loaded from its saved file, and a plain list is
    // built straight from the resource arrays with the stored shuffle and repeat modes.
    if (!Audio239193_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio239193_track_types, R.array.Audio239193_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // Example: on a normal start the maximum age is 86400000 ms, which is one day; when the
        // info dialog or a fetch is being restored it is 0.
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      }
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id string is used in expandPlaylist, so both paths build lists that carry one
        // id.
        expander.id = "Audio239193/playlist_351664_214224_239193";
        Playlist.PlaylistExpander trackExpander = expander.addTracks(
            this,
            R.array.Audio239193_track_files,
            R.array.Audio239193_track_titles,
            R.array.Audio239193_track_descriptions,
            R.array.Audio239193_track_types);
        trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        trackExpander.shuffleMode = getPlaylistMode();
        trackExpander.repeatMode = getRepeatMode();
        trackExpander.ownerClass = getClass().getName();
        playlist = trackExpander.build();

        // Creates or updates the adapter and runs any pending auto-play.
        refreshAdapter();
      }

    }
    else
    {
      // On a fresh start the flags are still computed so that the refresh menu item is kept; after
      // recreation they come from the saved state instead.
      if (savedInstanceState == null) {
        playlistExpandable = (needRefreshAction = Playlist.isExpandable(this, R.array.Audio239193_track_types, R.array.Audio239193_track_files));
      }

      // An expansion that is already running shows the refresh progress, or queues it until the
      // menu exists.
      if (Audio239193_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume while this
    // screen is in front.
    setVolumeControlStream(3);

    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    WindowManager wm = (WindowManager)getSystemService("window");
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 tells applyThemeColors to take its colours from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Derives primaryColor and secondaryColor and tints the controls. A color of -1 selects the
   * theme's active colour, and any other value is used as it is. secondaryColor is the theme's
   * inactive colour for that primary, or equal to primaryColor when no toolbar theme is set. Play,
   * pause, prev, next and the texts take primaryColor; the shuffle and repeat icons take
   * secondaryColor, the colour they show when off.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        int[] themeStyleId = ThemeUtils.getToolbarColors(this, themeResId);
        primaryColor = ThemeUtils.getActiveColor(themeStyleId);
      }
    }
    else {
      primaryColor = color;
    }
    secondaryColor = primaryColor;
    int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      int[] themeStyleId = ThemeUtils.getToolbarColors(this, themeResId);
      secondaryColor = ThemeUtils.getInactiveColor(themeStyleId, primaryColor);
    }

    ImageView ctlPlay = (ImageView)findViewById(R.id.play);
    if (ctlPlay != null) {
      ctlPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView ctlPause = (ImageView)findViewById(R.id.pause);
    if (ctlPause != null) {
      ctlPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView ctlTrackTitle = (TextView)findViewById(R.id.track_title);
    if (ctlTrackTitle != null) {
      ctlTrackTitle.setTextColor(primaryColor);
    }
    TextView ctlTimeCurrent = (TextView)findViewById(R.id.time_current);
    if (ctlTimeCurrent != null) {
      ctlTimeCurrent.setTextColor(primaryColor);
    }
    ImageView ctlRewind = (ImageView)findViewById(R.id.prev);
    if (ctlRewind != null) {
      ctlRewind.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView ctlFastForward = (ImageView)findViewById(R.id.next);
    if (ctlFastForward != null) {
      ctlFastForward.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView ctlShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (ctlShuffle != null) {
      ctlShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView ctlRepeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (ctlRepeat != null) {
      ctlRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView ctlTimeTotal = (TextView)findViewById(R.id.time_total);
    if (ctlTimeTotal != null)
      ctlTimeTotal.setTextColor(primaryColor);
  }

  /**
   * A toolbarThemeColor of -1 leaves the controls' background as it is. The second argument is
   * passed to applyThemeColors as a colour value, so -1 there again selects the theme colours.
   */
  @Override
  protected final void applyColors(int toolbarThemeColor, int requestedWindowBackgroundResId)
  {
    if (toolbarThemeColor != -1) {
      toolbarBackgroundColor = toolbarThemeColor;
      LinearLayout layoutAudioControls = (LinearLayout)findViewById(R.id.music_controls);
      if (layoutAudioControls != null) {
        layoutAudioControls.setBackgroundColor(toolbarBackgroundColor);
      }
    }

    applyThemeColors(requestedWindowBackgroundResId);
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio239193_activity_title);
  }

  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Returns "audio_event", the lower-cased type followed by the suffix.
   */
  private static String getEventKey()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * True only when the bound service holds this screen's list. Position, state and title updates
   * are gated on it, so playback started from another list does not drive these controls.
   */
  private boolean isPlayingPlaylist() {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * The time and title views are looked up on first use and cached in fields, which onStop partly
   * clears; each setter does nothing visible when the view is missing.
   */
  private void setTotalTime(String time)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null)
      totalTimeView.setText(time);
  }

  private void setCurrentTime(String time)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null)
      currentTimeView.setText(time);
  }

  /**
   * statusText is recorded even when no title view exists, so the text is still saved with the
   * instance state.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;

    if (titleView == null) {
      titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (titleView != null)
      titleView.setText(title);
  }

  /**
   * Nothing is stopped while the current-time view is unknown. Otherwise the view is made visible
   * again, because the timer may have stopped while it was hidden.
   */
  private void stopBlinking()
  {
    if ((blinkTask != null) && (currentTimeView != null)) {
      blinkTask.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking()
  {
    if (blinkTask != null) {
      blinkTask.start();
    }
  }

  /**
   * Puts the seek bar at 0 and the current time at "0:00"; the Stopped broadcast uses it.
   */
  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * False unless the cache service is bound and the path is non-empty; the path is mapped to a
   * local file through the service's getPath before existence is checked.
   */
  private boolean isCachedFileExists(String path)
  {
    return (audioCacheService != null) && (path != null) && (path.length() > 0)
        && new File(audioCacheService.getPath(path)).exists();
  }

  /**
   * Runs each time the screen becomes visible and sets up what onStop undoes: the playback-service
   * binding, four local broadcast receivers, and the cache service's start and binding. A receiver
   * field is null while its receiver is unregistered, which prevents a second registration.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    // The stored player type is kept in streamType.
    streamType = PodcastPreferences.getPlayerType(this);

    if ((!serviceBound) && (!bindRequested)) {
      bindRequested = true;
      // This START intent, with player type 0, is the one used for binding; BIND_AUTO_CREATE
      // creates the service if it is not already running.
      Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);

      intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
      filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
      filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
      filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239193.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239193.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239193.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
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
      cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
      filter.addCategory("android.intent.category.DEFAULT");
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }

    // Draws the controls from whatever is known now; the connection callback repeats this once the
    // service arrives.
    refreshPlaybackUi();
  }

  /**
   * Runs on return from the stopped state. For expandable lists, an expansion that finished in the
   * meantime is picked up by expanding again, and a saved list is reloaded with a one-day maximum
   * age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio239193_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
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

  /**
   * Saves the scroll position and playlist state on every pause, so refreshAdapter can reopen the
   * list at the same place.
   */
  @Override
  protected void onPause() {
    super.onPause();

    savePlaylistPosition();

    // Cleared here and set again in onRetainCustomNonConfigurationInstance.
    retainingInstance = false;
  }

  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  /**
   * An empty override, so the base class's handling of this hint is not run.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Undoes onStart. An expandable list is saved unless the manager is already saving or expanding,
   * the cache task is cancelled, the bindings are dropped and the receivers unregistered.
   * Broadcasts sent while the screen is stopped are missed, and the refresh in onStart and on
   * connection catches up.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if ((playlistExpandable) && (!Audio239193_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistToFile();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // A completed or a pending binding is unbound.
    if (serviceBound || bindRequested) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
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

    // Clearing titleView also makes the next refreshPlaybackUi read the title from the service,
    // and seekBar is looked up again there.
    titleView = null;
    seekBar = null;

    // Collapses the refresh action and resets startProgressWhenReady as well.
    hideRefreshAction();
  }

  /**
   * Cancels a running info fetch and stops the blink timer, so neither one touches views once this
   * instance is gone.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingAudioItem = null;
    audioService = null;
    if (blinkTask != null) {
      blinkTask.stop();
    }
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The dialog's scroll offset is read only while the dialog is showing; otherwise no offset is
   * written and onCreate falls back to 0. The keys mirror the ones read in onCreate.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingAudioItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingAudioItem);
    }
    outState.putString("LastBad7Html", lastInvalidPageHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null)) {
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
    outState.putInt("PendingPermissionType", pendingRequestCode);
    outState.putInt("PendingPermissionTrack", pendingTrackIndex);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Asks the playlist manager to load the saved JSON file, passing loadMaxAge as the maximum age
   * in milliseconds. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
   * leads to expandPlaylist.
   */
  private void loadPlaylist(long loadMaxAge) {
    Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239193.PlaylistManager.action.LOAD", null, this, Audio239193_PlaylistManager.class);

    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239193_playlist.json");

    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", loadMaxAge);
    startService(intent);
  }

  /**
   * The list is handed to the manager's static setter before the intent is started; the intent
   * itself carries only the file name.
   */
  private void savePlaylistToFile()
  {
    Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239193.PlaylistManager.action.SAVE", null, this, Audio239193_PlaylistManager.class);

    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239193_playlist.json");

    Audio239193_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  /**
   * Builds an empty list with this screen's id and the stored modes, hands it to the manager, and
   * then passes the resource ids of the track arrays and the file name, asking for a save after
   * expanding. The refresh progress stays visible until PLAYLIST_EXPANDED or an expansion error
   * arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239193.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239193_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio239193/playlist_351664_214224_239193";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClass = getClass().getName();

    Audio239193_PlaylistManager.setPlaylist(expander.build());

    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239193_track_files);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239193_track_titles);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239193_track_descriptions);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239193_track_types);

    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239193_playlist.json");

    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }

  /**
   * Attaches the playlist, restores the scroll position stored by savePlaylistPosition, and runs
   * pending auto-play when the service is already bound. With no list view it does nothing.
   */
  private void refreshAdapter()
  {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239193));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      // Defaults to the first row when nothing has been stored.
      int listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // When the service is already bound, auto-play is handled here as well. It starts only while
    // the service is stopped or is paused on a different list, otherwise current playback is kept.
    // The request is cleared either way.
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * A row click: negative positions are ignored, and any other position starts that track and logs
   * a play event.
   */
  @Override
  public final void onTrackSelected(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventKey();
    getString(R.string.Audio239193_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio239193");
  }

  /**
   * Stores the first fully visible row, plus the playlist's player state and current index, in the
   * activity's own preferences; commit writes them synchronously.
   */
  private void savePlaylistPosition() {
    if (layoutManager != null) {
      // Returns NO_POSITION when no row is fully visible, which is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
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
   * Sets the current index even when playback cannot start. Playback needs both an adapter item at
   * the index and a bound service; the service then gets this list with start position 0 and no
   * resume, plus a play intent carrying the index. A service that is not bound yet is bound with
   * that intent; otherwise the controls are refreshed at once.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
    if ((item == null) || (audioService == null)) {
      return;
    }

    audioService.setPlaylist(playlist);
    audioService.startPosition = 0;
    audioService.setResumePlayback(false);
    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
    startService(intent);
    // Cleared so that refreshPlaybackUi takes the new track's title from the service.
    titleView = null;

    if (!serviceBound) {
      bindRequested = true;
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    else {
      refreshPlaybackUi();
    }
  }

  /**
   * Applies the repeat mode to the service and the list, redraws the icon, stores the mode under
   * REPEAT_MODE, and shows statusText as a toast when it is non-empty.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((statusText != null) && (statusText.length() > 0))
      showToast(statusText);
  }

  /**
   * Sets the shuffle mode on both lists, shuffling them when it is SHUFFLE, then redraws the icon,
   * stores the mode under PLAYLIST_MODE and shows statusText as a toast when one is given.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusText)
  {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is shuffled only when hasSameItems reports that it differs from the
        // local list just shuffled; otherwise it keeps its order.
        if (playlist != null)
        {
          if (!audioServicePlaylist.hasSameItems(playlist))
            audioServicePlaylist.shuffle();
        }
        else {
          audioServicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((statusText != null) && (statusText.length() > 0))
      showToast(statusText);
  }

  /**
   * valueOf either returns a constant or throws for an unknown stored name, so the fallbacks below
   * are reached only when no preferences object is returned. The default stored name is OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (repeatMode == null) {
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }

    return repeatMode;
  }

  /**
   * Follows the same scheme as getRepeatMode, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode shuffleMode = null;

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (shuffleMode == null) {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  /**
   * The share item is forced into the action bar while shareMenuVisible is true. The refresh item
   * is kept only when needRefreshAction is true, and a progress request made before the menu
   * existed is replayed once refreshMenuItem is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuVisible) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.addCommonMenuItems(inflater, menu);
  }

  /**
   * Ticks the radio items from the stored modes: SEQUENTIAL ticks shuffle off and any other mode
   * ticks shuffle on; ONE_TRACK and ALL_TRACKS tick their own items, while OFF and anything else
   * tick repeat off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shufflePlaylistMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shufflePlaylistMenuItem != null) {
      SubMenu shufflePlaylistMenu = shufflePlaylistMenuItem.getSubMenu();
      if (shufflePlaylistMenu != null) {
        int shufflePlaylistId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shufflePlaylistOption = shufflePlaylistMenu.findItem(shufflePlaylistId);
        if (shufflePlaylistOption != null) {
          shufflePlaylistOption.setChecked(true);
        }

      }

    }

    MenuItem repeatOptionsMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatOptionsMenuItem != null) {
      SubMenu repeatOptionsMenu = repeatOptionsMenuItem.getSubMenu();
      if (repeatOptionsMenu != null) {
        int repeatOptionId = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
        case ONE_TRACK:
          repeatOptionId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          repeatOptionId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem repeatOption = repeatOptionsMenu.findItem(repeatOptionId);
        if (repeatOption != null) {
          repeatOption.setChecked(true);
        }

      }

    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Returns true only for items it handles fully. The shuffle items, and any repeat item chosen
   * while there is no playlist, leave result false, so super still receives them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = false;
    switch (item.getItemId())
    {
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;

    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;

    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        result = true;
      }break;

    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        result = true;
      }break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        result = true;
      }break;

    // This item only shows a toast.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      result = true;
      break;

    // Saves the scroll position, then rebuilds the list through the manager; two analytics events
    // are logged, one with a label and one without.
    case R.id.refresh:
      savePlaylistPosition();
      expandPlaylist();

      getEventKey();
      getString(R.string.Audio239193_activity_title);
      Analytics.logEvent("Audio", "Refresh", "Audio239193");

      Analytics.logEvent("Audio", "Refresh", null);
      result = true;
      break;

    // With a service track, the text is listening_to filled with the now-playing text, unless that
    // reads no_track, followed by a space and the source for URL items. Without one, the local
    // current item goes through buildListeningText. If both yield nothing, listening_to is filled
    // with the formatted default title. Example: now-playing text "X" on a local file gives
    // listening_to with "X" and no source.
    case R.id.share: {
      String text = "";
      if ((audioService != null) && (audioService.hasTrack())) {
        String title = audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, title);
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if ((audioItem != null) && (audioItem.isUrl())) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + audioItem.source;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        text = buildListeningText(playlist.getCurrentItem());
      }
      if (text.length() == 0) {
        text = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, playerType));
      }

      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", text);
      startActivity(shareIntent);

      result = true;
      break;
    }

    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      result = true;
      break;
    default:
      break;
    }
    return result ? true : super.onOptionsItemSelected(item);
  }

  /**
   * Expands the refresh item's action view; when the menu does not exist yet, the request is
   * remembered for onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Builds the share text. Example: title "T", artist "R", year "Y" and no album give "T (R, Y)".
   * Remote items get a space and the source appended. Without a title the source is used. A
   * non-empty result is wrapped in listening_to.
   */
  private String buildListeningText(AudioItem item) {
    String trackListenText = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        String trackSpec = title;
        if ((hasAlbum) || (hasArtist) || (hasYear)) {
          String spec = title + " (";
          // Example: album "A" with no artist and year "Y" gives "T (A, Y)"; an artist "R" alone
          // gives "T (R)".
          if (hasAlbum) {
            spec = spec + album;
            if (hasArtist) {
              spec = spec + ", " + artist;
            }
            if (hasYear) {
              spec = spec + ", " + year;
            }
          }
          else if (hasArtist) {
            spec = spec + artist;
            if (hasYear) {
              spec = spec + ", " + year;
            }
          }
          else if (hasYear) {
            spec = spec + year;
          }
          trackSpec = spec + ")";
        }

        if (item.isUrl()) {
          if (trackSpec.length() > 0) {
            trackSpec = trackSpec + " ";
          }
          trackSpec = trackSpec + item.source;
        }

        trackListenText = trackSpec;
      } else {
        String source = item.source;
        if ((source != null) && (source.length() > 0)) {
          trackListenText = item.source;
        }
      }
    }
    if (trackListenText.length() > 0)
      trackListenText = getString(R.string.listening_to, trackListenText);

    return trackListenText;
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int viewId = v.getId();
    // Play hands this list to the service and starts its current index, or 0 when there is no
    // list, with player type 0.
    if (viewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
        startService(intent);

        getEventKey();
        getString(R.string.Audio239193_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239193");
      }
    }
    else if (viewId == R.id.pause) {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
    else if (viewId == R.id.stop) {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    else if (viewId == R.id.prev) {
      // When the service is playing this list it moves between tracks itself. Otherwise only the
      // local current index moves and the rows redraw, without starting playback. Example:
      // pressing next on a list the service is not playing just advances the list's current index
      // by one track.
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.next) {
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE, treating any other mode as SHUFFLE, and shows a
      // toast naming the new state.
      switch (getPlaylistMode()) {
      case SEQUENTIAL:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        break;
      case SHUFFLE:
      default:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (viewId == R.id.indicator_repeat) {
      // Cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
      switch (getRepeatMode()) {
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
   * One Toast is created lazily and reused, so rapid messages replace the text being shown rather
   * than queue behind each other.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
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
   * Exactly one of play and pause is visible: pause shows only when isPlaying is true and the
   * service is playing this list.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean playing = (isPlaying) && (isPlayingPlaylist());

    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (playing)
        playButton.setVisibility(View.GONE);
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null)
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
        pauseButton.setVisibility(View.GONE);
  }

  /**
   * SHUFFLE keeps the current image and tints it primaryColor; SEQUENTIAL and any other mode set
   * the shuffle icon in secondaryColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
      switch (shuffleMode) {
      case SEQUENTIAL:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
  }

  /**
   * ONE_TRACK has its own icon. ALL_TRACKS uses the same plain repeat icon as OFF and differs only
   * in its primaryColor tint, which the last setColorFilter call applies.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
      switch (repeatMode) {
      case OFF:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
  }

  /**
   * Each entry's item id is the playlist position and its group id is the action, which
   * onContextItemSelected switches on. Nothing is added for an invalid position, and the ringtone
   * entry also needs voice capability.
   */
  @Override
  public final void populateContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) &&
        (playlist.isValidIndex(position)))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled) {
        if (hasVoiceCapability()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);

      // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
      // cancelled while queued or downloading (13) and deleted from it once there (19).
      if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
        // Without a bound cache service, CacheItem.empty() is checked instead.
        CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(item.source) : CacheItem.empty();
        if (cacheItem.saved) {
          menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
        else if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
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
   * The item id carries the playlist position; -1 and unknown groups go to super. Every handled
   * group returns true, even when its action was skipped.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
    // Groups 15 and 14 both play the track at this position and log a play event.
    case 15:
      playTrack(index);

      getEventKey();
      getString(R.string.Audio239193_activity_title);
      Analytics.logEvent("Audio", "Play", "Audio239193");
      break;
    case 14:
      playTrack(index);

      getEventKey();
      getString(R.string.Audio239193_activity_title);
      Analytics.logEvent("Audio", "Play", "Audio239193");
      break;
    // Resets the remembered position of a track. For the service's current track in this list,
    // live playback also seeks to 0; otherwise only the cache service's stored position is
    // cleared, which needs that service to be bound. The rows redraw when something was reset.
    case 18:
      if ((audioService != null) && (playlist != null)) {
        boolean positionReset = false;
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
          audioService.seekTo(0);
          if (audioCacheService != null)
            audioCacheService.setPlaybackPosition(playlist.getSource(index), 0);
          positionReset = true;
        }
        else if (audioCacheService != null) {
          audioCacheService.setPlaybackPosition(playlist.getSource(index), 0);
          positionReset = true;
        }

        if (positionReset) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      break;
    // Stop (17) and pause (16) act only when the position is the service's current track in this
    // same list; any other position is ignored.
    case 17:
      if ((audioService != null) && (playlist != null)
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
        audioService.startPosition = 0;
        audioService.setResumePlayback(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    case 16:
      if ((audioService != null) && (playlist != null)
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
        audioService.startPosition = 0;
        audioService.setResumePlayback(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      break;
    // Track info: the item is remembered and progress dialog 3 is opened; the dialog's
    // onPrepareDialog starts the fetch.
    case 6:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          pendingAudioItem = audioItem;
          showDialog(3);
        }
      }
      break;
    // Ringtone, notification and alarm first need permission to write system settings. When that
    // is already allowed, requestWritePermission goes straight to the storage check and sets the
    // sound.
    case 1:
      if (ringtoneEnabled) {
        if (canWriteSettings()) {
          requestWritePermission(1, index);
        }
        else {
          requestWriteSettingsPermission(1, index);
        }
      }
      break;
    case 2:
      if (notificationSoundEnabled) {
        if (canWriteSettings()) {
          requestWritePermission(2, index);
        }
        else {
          requestWriteSettingsPermission(2, index);
        }
      }
      break;
    case 3:
      if (alarmSoundEnabled) {
        if (canWriteSettings()) {
          requestWritePermission(3, index);
        }
        else {
          requestWriteSettingsPermission(3, index);
        }
      }
      break;
    // Shares the chosen row using buildListeningText, or the default title when that is empty; a
    // missing item or playlist shows a toast instead.
    case 4: {
      Intent shareIntent = null;
      if (shareEnabled) {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            String text = buildListeningText(audioItem);
            if (text.length() == 0) {
              text = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, playerType));
            }
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", text);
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
    }
    // Deletes a download: called directly on the bound cache service, or otherwise sent as a
    // DELETE intent carrying the source.
    case 19:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null)
        {
          if (audioCacheService != null) {
            audioCacheService.deleteDownload(audioItem.source);
          } else {
            Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
            startService(intent);
          }
        }
      }
      break;
    // Cancelling needs the cache service to be bound; without it nothing happens.
    case 13:
      if ((playlist != null) && (audioCacheService != null)) {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null)
        {
          audioCacheService.cancelDownload(audioItem.source);
        }
      }
      break;
    // Download only: live streams and items that are not downloadable are skipped, and the intent
    // fallback sets AUTOPLAY to false.
    case 12:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(index);
        if ((audioItem != null) && (audioItem.isDownloadable()))
          if (!audioItem.type.isLiveStream())
            if (audioCacheService != null) {
              String uri = audioItem.source;
              audioCacheService.download(uri);
            } else {
              Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
              intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
              startService(intent);
            }
      }
      break;
    // Download and play: a PendingIntent holding a play request for this track in AudioService is
    // handed to the cache service together with the download. It carries the index, playlist id,
    // manager prefix and title, plus a second PendingIntent that reloads the saved playlist.
    case 11:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(index);
        if ((audioItem != null) && (audioItem.isDownloadable())) {
          if (!audioItem.type.isLiveStream())
          {
            // Two PendingIntents are created, one for play and one for load. Each gets its own
            // code from RequestCodes, so the two never resolve to the same PendingIntent. Both
            // are immutable, as Android 12 and later require a mutability flag.
            int intentServiceRequestCode = RequestCodes.next();
            int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
            Playlist currentPlaylist = playlist;

            String trackTitle = audioItem.title;

            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);

            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239193_PlaylistManager.getActionPrefix());
            if ((trackTitle != null) && (!trackTitle.isEmpty())) {
              intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", trackTitle);
            }
            Intent loadIntent = Audio239193_PlaylistManager.createLoadIntent(this, "Audio239193_playlist.json");

            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));

            PendingIntent pendingIntent = PendingIntent.getService(this, intentServiceRequestCode, intent, flags);
            if (pendingIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.enqueueDownload(audioItem.source, false, true, pendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
              }

              getEventKey();
              getString(R.string.Audio239193_activity_title);
              Analytics.logEvent("Audio", "Play", "Audio239193");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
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
   * Syncs the seek bar, times, title and buttons with the service. While the service plays this
   * list, the bar is enabled with the track duration as its maximum, a position or duration of -1
   * shows "0:00", and progressRunnable is scheduled one second ahead while playing. Otherwise
   * everything resets to no_track and the rows redraw.
   */
  private void refreshPlaybackUi()
  {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null)
    {
      if ((audioService != null) && (isPlayingPlaylist())) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when no title view is cached, no title was recorded, or the
          // recorded title reads no_track, so a text set by a broadcast is kept.
          if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            String statusText2 = audioService.getNowPlayingText();
            setTrackTitle(statusText2);
          }

          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            String time = TimeFormatter.format(position);
            setCurrentTime(time);
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1) {
            String time = TimeFormatter.format(duration);
            setTotalTime(time);
          }
          else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000L);
        }
        else {
          seekBar.setProgress(0);
        }

        // A fresh listener is set on each refresh; only user drags seek, and only while this list
        // is the service's list.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if ((fromUser) && (audioService != null)) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              String time = TimeFormatter.format(progress);
              setCurrentTime(time);
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * If storage permission is already granted, the sound is set at once and the pending request is
   * cleared. If not, the system request is made, first behind an explanation dialog when Android
   * suggests one; the answer arrives in onRequestPermissionsResult under the same request code.
   */
  private void requestWritePermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    // The second argument is a playlist position. It is kept in
    // pendingTrackIndex and later passed as the first (index) argument of setAsRingtone.
    pendingTrackIndex = trackIndex;

    boolean revoked = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED;

    if (revoked) {
      boolean showDialog = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
      if (showDialog) {
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // pendingRequestCode is read at click time; it still holds requestCode unless it was
              // cleared in the meantime.
              ActivityCompat.requestPermissions(Audio239193.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }

    }
    else
    {
      // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, the only
      // values getRingtoneTypeName accepts; any other code sets nothing.
      switch (requestCode) {
      case 1:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Shows an explanation, then opens the system page where the user can let this package write
   * system settings; returning from it lands in onActivityResult with request code 50. Declining
   * or cancelling drops the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message, new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          permissionIntent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
          startActivityForResult(permissionIntent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          break;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * The same listener serves both buttons, and its switch on the button id tells them apart.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * An empty grantResults array, as when the request is interrupted, counts as a denial. The
   * pending request is cleared whatever the outcome, and codes other than 1 to 3 go to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Example: a ringtone tap without settings permission opens the settings page. On return with
   * code 50, if writing is now allowed and a request is pending, the flow resumes with the storage
   * check; otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
          requestWritePermission(pendingRequestCode, pendingTrackIndex);
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private void updateIndicatorsFromPreferences()
  {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  // Hands a freshly loaded playlist to the service, keeping the track that is currently playing selected
  private void onPlaylistReady(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        Playlist.validate();
        // When the service's list is identical to this screen's playlist, no index is remapped.
        // Otherwise, if the service's list is not the same playlist as newPlaylist, the method
        // returns without any hand-over.
        if (!audioServicePlaylist.isIdenticalTo(playlist)) {
          if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The new list's current index follows the service: it takes the service list's own
          // index while that still points at the playing item, and otherwise the playing item is
          // found in the new list with indexOf and then indexOfSource. Example: with no current
          // item the index is -1, which is invalid, so the new list's index is left unchanged.
          int index = audioServicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem()))) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfSource(currentItem.source);
              }
            }
            else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state before the service receives it; a
        // service that holds no list just receives the new one.
        newPlaylist.playerState = audioService.getPlayerState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Polls the service once a second and reposts itself while it is playing, so a pause or stop
   * ends the loop until refreshPlaybackUi schedules it again. An unknown position of -1 is written
   * to the bar as it is, and the time shows "0:00".
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            String time = TimeFormatter.format(position);
            setCurrentTime(time);
          }
          else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };

  /**
   * With non-empty metadata, the title gains a blank line and the current song, and the stream
   * block lists status, current and unique listeners, peak, maximum and bitrate, one per line.
   * Artist, album and year are blanked, and the description comes from the item. The empty check
   * compares references with StreamMetadata.empty().
   */
  private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata)
  {
    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
      String eol = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0)
        trackInfoTitle = (audioItem.title + eol + eol + metadata.getSongTitle());
      else {
        trackInfoTitle = audioItem.title;
      }
      trackInfoShoutcast = new StringBuilder()
          .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol)
          .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(eol)
          .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(eol)
          .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(eol)
          .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
    } else {
      trackInfoTitle = audioItem.title;
      trackInfoShoutcast = "";
    }

    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";

    trackInfoDescription = audioItem.description;
  }

  /**
   * Receives a fetch result, or empty metadata for a source already known. Posting to the handler,
   * which was created on the main thread with the activity, moves the dialog work onto the main
   * thread. The progress dialog is removed before the info dialog opens with a zeroed scroll
   * offset.
   */
  void loadTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
  {
    trackInfoTask = null;
    pendingAudioItem = null;

    if (handler != null)
      handler.post(new Runnable()
      {
        @Override
        public final void run() {
          removeDialog(3);
          setTrackInfo(audioItem, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          // The analytics label depends on whether the source differs from lastInvalidPageHtml.
          if (isNewInvalidPage(audioItem.source)) {
            Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
            return;
          }
          Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
        }

      });
  }

  /**
   * True for any non-null URL that differs from lastInvalidPageHtml, so while that field is null
   * every non-null URL counts.
   */
  private boolean isNewInvalidPage(String url)
  {
    return (url != null) && (!url.equals(lastInvalidPageHtml));
  }

  /**
   * Managed dialogs are created once per id and reused until removeDialog drops them;
   * onPrepareDialog fills them each time they are shown.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
    case 2:
      // The inflated view is kept for refreshTrackInfoViews and for reading the scroll offset in
      // onSaveInstanceState. Both OK and cancel mark the info as no longer showing.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }
      }).create();
      break;
    // An indeterminate progress dialog. Cancelling it stops the fetch, forgets the item and
    // removes the dialog, so the next use builds a new one.
    case 3:
      ProgressDialog progress = new ProgressDialog(this);
      dialog = progress;

      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog) {
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingAudioItem = null;
            removeDialog(3);
          }
        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
    }
    return dialog;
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
    if (pendingAudioItem != null) {
      pendingAudioItem.artist = trackInfoArtist;
      pendingAudioItem.album = trackInfoAlbum;
      pendingAudioItem.year = trackInfoYear;
    }
    trackInfoTask = null;
    pendingAudioItem = null;
  }

  /**
   * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
   * is refreshed this way each time it is prepared.
   */
  void refreshTrackInfoViews()
  {
    // Each section (artist, album, year, stream details and description) hides its heading,
    // separator and text when its field is null or empty, and shows them filled in otherwise.
    if ((showingTrackInfo) && (trackInfoView != null)) {
      TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (titleView != null) {
        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
          titleView.setText(trackInfoTitle);
        else {
          titleView.setText(getString(R.string.track_has_no_title));
        }
      }

      View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
      View artistSeparatorView = trackInfoView.findViewById(R.id.artist_line);
      TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
      if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
        if (artistHeadingView != null) {
          artistHeadingView.setVisibility(View.GONE);
        }

        if (artistSeparatorView != null) {
          artistSeparatorView.setVisibility(View.GONE);
        }

        if (artistView != null) {
          artistView.setVisibility(View.GONE);
        }
      }
      else
      {
        if (artistHeadingView != null) {
          artistHeadingView.setVisibility(View.VISIBLE);
        }

        if (artistSeparatorView != null) {
          artistSeparatorView.setVisibility(View.VISIBLE);
        }

        if (artistView != null) {
          artistView.setText(trackInfoArtist);
          artistView.setVisibility(View.VISIBLE);
        }
      }
      View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
      View albumSeparatorView = trackInfoView.findViewById(R.id.album_line);
      TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
      if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
        if (albumHeadingView != null) {
          albumHeadingView.setVisibility(View.GONE);
        }

        if (albumSeparatorView != null) {
          albumSeparatorView.setVisibility(View.GONE);
        }

        if (albumView != null) {
          albumView.setVisibility(View.GONE);
        }
      }
      else
      {
        if (albumHeadingView != null) {
          albumHeadingView.setVisibility(View.VISIBLE);
        }

        if (albumSeparatorView != null) {
          albumSeparatorView.setVisibility(View.VISIBLE);
        }

        if (albumView != null) {
          albumView.setText(trackInfoAlbum);
          albumView.setVisibility(View.VISIBLE);
        }
      }
      View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
      View yearSeparatorView = trackInfoView.findViewById(R.id.year_line);
      TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
      if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
        if (yearHeadingView != null) {
          yearHeadingView.setVisibility(View.GONE);
        }

        if (yearSeparatorView != null) {
          yearSeparatorView.setVisibility(View.GONE);
        }

        if (yearView != null) {
          yearView.setVisibility(View.GONE);
        }
      }
      else
      {
        if (yearHeadingView != null) {
          yearHeadingView.setVisibility(View.VISIBLE);
        }

        if (yearSeparatorView != null) {
          yearSeparatorView.setVisibility(View.VISIBLE);
        }

        if (yearView != null) {
          yearView.setText(trackInfoYear);
          yearView.setVisibility(View.VISIBLE);
        }
      }
      View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastSeparatorView = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
        if (shoutcastHeadingView != null) {
          shoutcastHeadingView.setVisibility(View.GONE);
        }

        if (shoutcastSeparatorView != null) {
          shoutcastSeparatorView.setVisibility(View.GONE);
        }

        if (shoutcastView != null) {
          shoutcastView.setVisibility(View.GONE);
        }
      }
      else
      {
        if (shoutcastHeadingView != null) {
          shoutcastHeadingView.setVisibility(View.VISIBLE);
        }

        if (shoutcastSeparatorView != null) {
          shoutcastSeparatorView.setVisibility(View.VISIBLE);
        }

        if (shoutcastView != null) {
          shoutcastView.setText(trackInfoShoutcast);
          shoutcastView.setVisibility(View.VISIBLE);
        }
      }
      View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
      View descriptionSeparatorView = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
      if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
        if (descriptionHeadingView != null) {
          descriptionHeadingView.setVisibility(View.GONE);
        }

        if (descriptionSeparatorView != null) {
          descriptionSeparatorView.setVisibility(View.GONE);
        }

        if (descriptionView != null) {
          descriptionView.setVisibility(View.GONE);
        }
      }
      else
      {
        if (descriptionHeadingView != null) {
          descriptionHeadingView.setVisibility(View.VISIBLE);
        }

        if (descriptionSeparatorView != null) {
          descriptionSeparatorView.setVisibility(View.VISIBLE);
        }

        if (descriptionView != null) {
          descriptionView.setText(trackInfoDescription);
          descriptionView.setVisibility(View.VISIBLE);

          // The saved offset is applied after layout through post, because ScrollView clamps a
          // scroll made before its content is measured; the offset is restored only when a
          // description is shown.
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable()
            {
              @Override
              public final void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
    }
  }

  /**
   * For dialog 2 the views are refilled. For dialog 3 the fetch depends on the item type: a live
   * stream whose source differs from lastInvalidPageHtml gets a metadata task, any other live
   * stream shows at once with empty metadata, and assets and files get tag-reading tasks.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      refreshTrackInfoViews();
    }
    else if (id == 3) {
      final AudioItem currentItem = pendingAudioItem;
      if (currentItem != null)
      {
        if (currentItem.type.isLiveStream()) {
          if (isNewInvalidPage(currentItem.source)) {
            pendingAudioItem = currentItem;

            MetadataFetchTask.ResultListener callback = new Audio239193_TrackInfoResultListener(this, currentItem);
            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[] { currentItem.source });
            return;
          }
          loadTrackInfo(currentItem, StreamMetadata.empty());
          return;
        }

        pendingAudioItem = currentItem;
        // The callback for files and assets fills the track info fields from the tags read.
        MetadataCallback callback = new Audio239193_TrackInfoMetadataCallback(this, currentItem);
        if (currentItem.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(callback);
          trackInfoTask = assetTask;
          try {
            String source = currentItem.source;
            String folder = (playlist != null) ? playlist.folder : null;
            // Example: folder "audio" and source "a.mp3" open "audio/a.mp3"; a null or empty
            // folder opens the source as it is.
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + source : source;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            // The info dialog then shows what the item itself says.
            if (handler != null) {
              handler.post(new Audio239193_TrackInfoFallbackRunnable(this, currentItem));
            }
            return;
          }
        }
        FileInfoTask fileTask = new FileInfoTask(callback);
        trackInfoTask = fileTask;
        fileTask.execute(new String[] { currentItem.source });
        return;
      }
      // With no pending item, for example after recreation without one, the progress dialog is
      // dismissed and the user told.
      if (handler != null) {
        handler.post(new Audio239193_UnableToGetTrackInfoRunnable(this));
      }
      Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  /**
   * Without a TelephonyManager the device is taken to have voice; phone type 0,
   * TelephonyManager.PHONE_TYPE_NONE, means it has none.
   */
  private boolean hasVoiceCapability()
  {
    boolean hasVoiceCapability = true;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    if (telephonyManager != null) {
      int phoneType = telephonyManager.getPhoneType();
      if (phoneType == 0)
        hasVoiceCapability = false;
    }
    return hasVoiceCapability;
  }

  /**
   * Before Build.VERSION_CODES.M there is no runtime settings permission, so writing counts as
   * allowed.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Checks that external storage is mounted, that the list and position are valid, and that the
   * item is not a live stream; SetRingtoneService then receives the item, the playlist folder and
   * the RingtoneManager type. Failures are reported by toast.
   */
  private void setAsRingtone(int index, int ringtoneType)
  {
    String state = Environment.getExternalStorageState();
    if ("mounted".equals(state)) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(index))
          audioItem = playlist.getItem(index);
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else
          {
            // The ringtone type is refused on devices without voice; notification and alarm sounds
            // still proceed.
            if ((!hasVoiceCapability()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        }
        else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  private String getRingtoneTypeName(int type)
  {
    String typeName = null;
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      typeName = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      typeName = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      typeName = getString(R.string.alarm_sound);
      break;
    default:
      // Only the ringtone, notification and alarm types are valid; any other type throws.
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }

  /**
   * A receiver field is null while its receiver is unregistered; onStart and onStop use that as
   * the registration flag.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private boolean blinkVisible = false;
  private SeekBar seekBar;
  /**
   * Created during construction on the main thread, so posted runnables run there.
   */
  private final Handler handler = new Handler();
  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Replaced in onStart by the stored player type.
   */
  private PlayerType streamType = PlayerType.STREAM;

  /**
   * Registered in onStart for the ringtone service's set and error broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Registered for the status-change, downloaded, deleted and loaded broadcasts, each of which
   * triggers a full redraw.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The rows show each track's cache state.
      if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
        recyclerView.getAdapter().notifyDataSetChanged();
      }
    }
  }

  /**
   * Mirrors playback broadcasts into the controls, dropping all of them while the service is not
   * playing this list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
        intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

        // stateName must name a PlaybackState; valueOf throws for a null or unknown name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
        // Preparing shows the new title and the pause button before sound starts, and resets the
        // position.
        case Preparing:
          if (audioService != null) {
            String title = audioService.getNowPlayingText();
            setTrackTitle(title);
          }
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTime("0:00");

          break;
        // Stopped clears the title unless it already reads no_track.
        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlinking();
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            setTrackTitle("");
          break;
        case Playing:
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        // Paused keeps the position on screen and makes it blink.
        case Paused:
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        default:
          break;
        }

        // Every state change redraws the rows.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          String time = TimeFormatter.format(seekPosition);
          setCurrentTime(time);
        }
      } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text shows no_track; a text that arrives while the service is stopped and a
        // real title is showing blanks the title instead.
        String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
        if ((text == null) || (text.length() == 0)) {
          text = getString(R.string.no_track);
        }
        else if (audioService != null) {
          AudioService.PlaybackState state = audioService.getPlayerState();
          if ((state == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
          {
            text = "";
          }

        }

        setTrackTitle(text);
      } else if (!"com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)
          && "com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
        // Only the ERROR action reaches here; TRACK_CHANGED and unknown actions change nothing.
        String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
        if (message != null)
          setTrackTitle(message);
      }
    }
  }

  /**
   * Applies the playlist manager's results to this screen and to the playback service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.dalvitix.dev18.hebrewaudiobible.Audio239193.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the list is replaced: the service is updated afterwards only if it exists
        // and holds either no list or the same list as the one being replaced.
        boolean updateService = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))));

        // The stored modes override whatever the loaded list carried.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist tmpPlaylist = Audio239193_PlaylistManager.getPlaylist();
        if (tmpPlaylist != null) {
          playlist = tmpPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          onPlaylistReady(playlist);
          refreshAdapter();
          updateIndicatorsFromPreferences();
          // The loaded list is written back to the file at once.
          savePlaylistToFile();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          refreshPlaybackUi();
          if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getPlayerState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }
      } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved file, so the list is rebuilt from the track arrays.
        expandPlaylist();
      }
      else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239193.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Works as for loading, but no save follows because the expansion was requested with
        // SAVE_AFTER_EXPANDING, and the refresh progress is hidden even when no list came back.
        boolean updateService = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist tmpPlaylist = Audio239193_PlaylistManager.getPlaylist();
        if (tmpPlaylist != null) {
          playlist = tmpPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          onPlaylistReady(playlist);
          refreshAdapter();
          updateIndicatorsFromPreferences();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        hideRefreshAction();
      }
      else if (!"com.dalvitix.dev18.hebrewaudiobible.Audio239193.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // Only an expansion error hides the progress; load and save errors cause no change here,
        // and PLAYLIST_SAVED needs no action.
        if ("com.dalvitix.dev18.hebrewaudiobible.Audio239193.PlaylistManager.broadcast.ERROR".equals(action)) {
          String statusText = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
          if (statusText != null) {
            // valueOf throws for a status name that is not in PlaylistStatus.
            PlaylistStatus status = PlaylistStatus.valueOf(statusText);
            switch (status) {
            case ERROR_SAVING:
              return;
            case ERROR_LOADING:
              return;
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
            }
          }
        }
      }
    }
  }

  /**
   * A background pass that reconciles the cache service's records with the files on disk and with
   * playback. It reaches the activity through its audio field, checks isCancelled before each item
   * so that the cancel in onStop ends the loop, and returns whether any record changed.
   */
  final class PlaylistCacheTask extends AsyncTask
  {
    Audio239193 audio;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = audio.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (audio.audioCacheService != null)) {
        boolean cacheDownloads = CacheSettings.isEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        // With a playback service bound: a saved item whose file is gone, or with caching off, is
        // unsaved; a DOWNLOADED item becomes saved if its file exists and caching is on, and READY
        // otherwise; QUEUED items start downloading when auto-download is on; PLAYING or STREAMING
        // on anything but the current item becomes STOPPED.
        if (audio.audioService != null) {
          boolean isSamePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
          // When the service is playing another list, items are compared against
          // AudioItem.empty().
          AudioItem currentItem = isSamePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
          int count = audio.playlist.size();
          for (int i = 0; (i < count) &&
            (!isCancelled()); i++)
          {
            AudioItem audioItem = audio.playlist.getItem(i);
            if (audioItem != null) {
              String path = audioItem.source;
              boolean isCurrent = audioItem.isSameItem(currentItem);

              if (audio.audioCacheService.isLoaded(path)) {
                CacheItem cacheItem = audio.audioCacheService.getItem(path);

                if (cacheItem.saved) {
                  if (!(cacheDownloads && audio.isCachedFileExists(path))) {
                    audio.audioCacheService.setSaved(path, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheDownloads && audio.isCachedFileExists(path)) {
                    audio.audioCacheService.setSaved(path, true);
                  } else {
                    audio.audioCacheService.setStatus(path, CacheItem.CacheState.READY);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                  if ((audioItem.isDownloadable()) &&
                    (!audioItem.type.isLiveStream()))
                  {
                    audio.audioCacheService.download(audioItem.source);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                  if ((!isSamePlaylist) || (!isCurrent)) {
                    audio.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The current item is then marked STREAMING or PLAYING while it plays and PAUSED
              // while paused, and is left alone when stopped.
              if ((isSamePlaylist) && (isCurrent)) {
                if (audio.audioService.isPlaying()) {
                  if (audio.audioService.isStreaming())
                    audio.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                  else
                    audio.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                }
                else {
                  if (!audio.audioService.isPaused()) {
                    continue;
                  }
                  audio.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        } else {
          // Without a playback service only the saved and DOWNLOADED rules apply, and other states
          // are left as they are.
          int count = audio.playlist.size();
          for (int i = 0; (i < count) &&
            (!isCancelled()); i++)
          {
            AudioItem audioItem = audio.playlist.getItem(i);

            if (audioItem != null) {
              String uri = audioItem.source;

              if (audio.audioCacheService.isLoaded(uri)) {
                CacheItem cacheItem = audio.audioCacheService.getItem(uri);

                if (cacheItem.saved) {
                  if (cacheDownloads && audio.isCachedFileExists(uri)) {
                    continue;
                  }
                  audio.audioCacheService.setSaved(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheDownloads && audio.isCachedFileExists(uri)) {
                    audio.audioCacheService.setSaved(uri, true);
                  } else {
                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }

      return new Boolean(changed);
    }

    /**
     * Redraws the rows only when the pass was not cancelled and changed something.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if (!isCancelled() && changed && audio.recyclerView != null) {
        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final void onCancelled()
    {
    }
  }
}
