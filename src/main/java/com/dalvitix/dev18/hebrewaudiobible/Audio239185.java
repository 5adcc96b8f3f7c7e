/*
 * Shows an audio playlist, drives playback through a bound AudioService and manages per-track
 * downloads through a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or, when those arrays are expandable, obtained from Audio239185_PlaylistManager, which
 * loads a saved JSON copy or expands the arrays and answers by local broadcast; each answer is
 * then synced into the service and the list adapter. Both services are bound, and four local
 * receivers registered, in onStart; all of them are released in onStop, so the service fields can
 * be null at any moment and each use checks them. Player broadcasts keep the seek bar, times,
 * title and play/pause buttons current, while a per-row context menu offers track info, ringtone
 * setting, sharing and cache actions. Pending permission requests, the track-info dialog and the
 * refresh spinner survive recreation through the saved-instance bundle.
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

public class Audio239185 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  private static boolean defaultEnabled = true;
  /**
   * Static, so one instance is shared by every instance of this activity and outlives any single
   * one; checkActivityState consults it with the argument "none".
   */
  private static ActivityState activityState = new ActivityState();

  @Override
  protected final boolean checkActivityState()
  {
    return activityState.check(this, "none");
  }

  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio239185_activity_title);
  }

  /**
   * Set only when applyColors receives a real accent, that is one other than 0xFFFFFFFF; it paints
   * the background of the music controls bar.
   */
  private int toolbarColor;

  /**
   * The last text handed to setTrackTitle. It is saved and restored across recreation, and several
   * paths compare it with the no_track string to decide whether the title may be overwritten or
   * blanked.
   */
  private String statusText;

  /**
   * Filled only by playerConnection.onServiceConnected from the binder's reference and cleared in
   * onDestroy; it stays set after onStop unbinds, so code must not assume that a non-null value
   * means a live binding.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * True while cacheConnection is bound. It takes bindService's return value in onStart and is
   * cleared in onStop and when the service disconnects, which stops a second bind while one is
   * active.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;

  private SetRingtoneReceiver setRingtoneReceiver;

  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  private LocalBroadcastManager broadcastManager;

  /**
   * Cancelled with interruption and dropped in onStop, so no background pass keeps reading this
   * activity's fields once the screen is hidden.
   */
  private CacheStateTask cacheTask;

  /**
   * Root of the track-info dialog, created anew each time onCreateDialog builds that dialog;
   * refreshTrackInfoViews fills it and onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog's ScrollView. refreshTrackInfoViews restores it after
   * layout, and showTrackInfo and clearTrackInfo reset it to 0 for a new item.
   */
  int trackInfoScrollY;
  /**
   * These six strings hold the text shown in the info dialog. They go into the bundle so that a
   * recreated activity can redraw the same dialog without fetching again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose info is being fetched. It is set before showDialog(3) and cleared when a result
   * arrives or the fetch is cancelled; a non-null value in saved state marks a fetch that was cut
   * off by recreation.
   */
  AudioItem pendingItem;
  /**
   * The running metadata fetch; dialog 3's cancel listener and onDestroy cancel it through this
   * reference.
   */
  TrackInfoTask metadataTask;
  /**
   * A source equal to this value is not fetched again as a live stream; isNewHtml compares against
   * it. Volatile makes a write on one thread visible to reads on another.
   */
  volatile String lastBadHtml;

  /**
   * True when the resource arrays must be expanded by the playlist manager. Only then is the
   * playlist loaded, saved and refreshed through the manager rather than built in place.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next service connection plays track 0, and refreshAdapter does the same if the
   * service is stopped or paused on another playlist; either path then clears the flag.
   */
  private boolean needsReload;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean inRetainState;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The refresh menu item while the menu contains one, otherwise null; the spinner methods expand
   * or collapse its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made while refreshMenuItem was still null, so that
   * onCreateOptionsMenu can start the spinner once the item exists. It is saved across recreation.
   */
  private boolean progressPending;
  /**
   * Keeps the refresh item in the options menu; it becomes true only for an expandable playlist.
   */
  private boolean refreshNeeded;

  /**
   * True while the track-info dialog is open; the dialog's OK button and cancel listener clear it,
   * and the value is saved so the dialog's contents can be rebuilt.
   */
  boolean trackInfoShowing;

  private Playlist playlist;
  /**
   * Stays at -1 in this class; it is passed to NowPlayingFormatter.getTitle for the share text
   * when nothing better is available.
   */
  int currentTrack = -1;

  private TrackInfoLoader metadataLoader;

  private SeekBar seekBar;

  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * 1 for ringtone, 2 for notification sound, 3 for alarm sound and -1 for none. The value doubles
   * as the requestCode of the runtime permission request, so onRequestPermissionsResult can switch
   * on it.
   */
  private int permissionRequestType                   = -1;
  /**
   * Playlist index of the track to set as a sound, or -1. Together with the type it survives the
   * settings screen, the permission dialogs and recreation.
   */
  private int permissionRequestArg                    = -1;

  private PlayerType streamType = PlayerType.STREAM;
  private Toast toast = null;

  /**
   * Starting tints, replaced by applyColors. Primary colors the play controls and texts; secondary
   * is the dimmer tint for shuffle and repeat when they are off.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int secondaryColor = 0xDFFFFFFF;

  /**
   * bindingRequested is set as soon as bindService is called, and serviceBound once the connection
   * arrives. onStop unbinds when either is set, so a bind that has not yet connected is released
   * as well.
   */
  private boolean serviceBound = false;
  private boolean bindingRequested = false;

  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;
  /**
   * Toggled by each tick of progressBlinker; it decides whether the next tick shows or hides the
   * current-time text.
   */
  private boolean blinkVisible = false;

  /**
   * Created while the activity is being constructed, so it is tied to the main looper; posts
   * through it run on the UI thread whatever thread calls showTrackInfo.
   */
  private final Handler handler = new Handler();

  /**
   * Rotation of the default display when onCreate ran, or -1 if no display was returned.
   */
  private int displayRotation = -1;

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Track index passed in the launch intent, or -1. It is consumed, that is reset to -1, by
   * whichever of refreshAdapter or onServiceConnected first sees both a playlist and a service.
   */
  private int autoPlayTrack = -1;

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio239185_activity_title);

    // The control bar is inflated from a stub, which is hidden if inflation returns no view; the
    // existing comment below explains the id choice.
    ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlStub != null)
    {
      controlStub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated root keeps the id set in its own layout instead
      // of taking the stub's id, and applyThemeColors looks it up by that id.
      controlStub.setInflatedId(View.NO_ID);
      if (controlStub.inflate() == null)
        controlStub.setVisibility(View.GONE);
    }

    // Play and pause are kept in fields because setPlayButtonVisible swaps their visibility later;
    // the other buttons only need this activity as their click listener, and onClick tells them
    // apart by view id.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null)
      stopButton.setOnClickListener(this);

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    // The layout must contain the recycler, since it is dereferenced without a check. Fixed size
    // lets the RecyclerView skip re-measuring itself when rows change.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean showTrackInfo = false;
    // Restores state written by onSaveInstanceState. A restored pendingItem means a fetch was
    // under way, which makes showTrackInfo true; that flag later affects the playlist's maximum
    // load age.
    if (savedInstanceState != null)
    {
      trackInfoShowing = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);

      lastBadHtml = savedInstanceState.getString(STATE_KEY_LAST_BAD_HTML);

      pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_KEY_GETTING_TRACK_INFO);
      if (pendingItem != null)
        showTrackInfo = true;

      trackInfoTitle = savedInstanceState.getString(STATE_KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(STATE_KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(STATE_KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(STATE_KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(STATE_KEY_TRACK_INFO_SCROLLY, 0);

      statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);
      // setTrackTitle also stores statusText again and caches the title view.
      if (statusText != null)
        setTrackTitle(statusText);

      progressPending = savedInstanceState.getBoolean(STATE_KEY_PROGRESS_PENDING);
      refreshNeeded = savedInstanceState.getBoolean(STATE_KEY_REFRESH_NEEDED);

      playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_PLAYLIST_EXPANDABLE);
      // These literal keys must match those used in onSaveInstanceState; -1 is the "no request"
      // default for both.
      permissionRequestType = savedInstanceState.getInt("PendingPermissionType", -1);
      permissionRequestArg = savedInstanceState.getInt("PendingPermissionTrack", -1);
    }

    Intent intent = getIntent();
    // Launch extras are read only on first creation, so a rotation does not trigger autoplay a
    // second time.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
      intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
    }

    needsReload = false;

    // When the playlist manager is idle, the playlist is either requested from it (expandable
    // arrays) or built here synchronously from the resource arrays.
    if (!Audio239185_PlaylistManager.isActive(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio239185_track_types, R.array.Audio239185_track_files);
      if (playlistExpandable)
      {
        refreshNeeded = true;
        // 86400000 ms is 24 hours and is used when no track info is showing or pending. For
        // example, after a rotation with the info dialog open, trackInfoShowing is true and 0 is
        // passed instead.
        long maxAge = (!trackInfoShowing && !showTrackInfo) ? 86400000L : 0L;
        requestPlaylistLoad(maxAge);
      }
      else
      {
        // The expander builds a playlist straight from the files, titles, descriptions and types
        // arrays. It takes the shuffle and repeat modes stored in preferences and this class's
        // name as its owner.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio239185/playlist_351664_214224_239185";
        Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio239185_track_files, R.array.Audio239185_track_titles, R.array.Audio239185_track_descriptions, R.array.Audio239185_track_types);
        tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.ownerClass = getClass().getName();
        playlist = tracks.build();
        refreshAdapter();
      }
    }
    else
    {
      // A manager is already working: its playlist is shown, and its broadcast delivers any newer
      // one. The flags are recomputed only on a fresh start, because saved state has already
      // restored them.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio239185_track_types, R.array.Audio239185_track_files);
        refreshNeeded = playlistExpandable;
      }
      // May be null while the manager has not finished; in that case the adapter is filled later
      // by the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
      playlist = Audio239185_PlaylistManager.getPlaylist();
      if (playlist != null)
        refreshAdapter();

      if (Audio239185_PlaylistManager.isLoadingOrExpanding(this))  // If action is pending (like expanding or loading)
        startRefreshSpinner();
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout composeLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, composeLayout, AdConfig.AdPlacement.CONTENT);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();

    // 0xFFFFFFFF is applyColors' "no color given" value, so the tints come from the toolbar theme.
    applyColors(0xFFFFFFFF);
  }

  /**
   * With the 0xFFFFFFFF marker the primary tint is taken from the toolbar theme's active color;
   * otherwise the given color is used. If no toolbar theme is set, the marker leaves primaryColor
   * as it was. secondaryColor is the theme's inactive color derived from primary, or primary
   * itself without a theme. Primary tints play, pause, prev, next and the time and title texts;
   * secondary tints shuffle and repeat.
   */
  private void applyColors(int color)
  {
    if (color != 0xFFFFFFFF)
      primaryColor = color;
    else
    {
      int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
        primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme));
    }

    secondaryColor = primaryColor;
    int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme), primaryColor);

    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null)
      playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null)
      pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    TextView trackTitleText = (TextView) findViewById(R.id.track_title);
    if (trackTitleText != null)
      trackTitleText.setTextColor(primaryColor);

    TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
    if (timeCurrentText != null)
      timeCurrentText.setTextColor(primaryColor);

    ImageView prevIcon = (ImageView) findViewById(R.id.prev);
    if (prevIcon != null)
      prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    ImageView nextIcon = (ImageView) findViewById(R.id.next);
    if (nextIcon != null)
      nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null)
      shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null)
      repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    TextView timeTotalText = (TextView) findViewById(R.id.time_total);
    if (timeTotalText != null)
      timeTotalText.setTextColor(primaryColor);
  }

  /**
   * The accent paints the control bar unless it is the 0xFFFFFFFF marker; the background value is
   * passed on as the icon tint, where the same marker means "use the theme".
   */
  @Override
  protected final void applyColors(int cAccent, int cBackground)
  {
    if (cAccent != 0xffffffff)
    {
      toolbarColor = cAccent;

      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null)
        controlsLayout.setBackgroundColor(toolbarColor);
    }

    applyColors(cBackground);
  }

  private static String getEventTag()
  {
    // Lower-casing the literal gives "audio_event".
    return "Audio".toLowerCase()+"_event";
  }

  /**
   * Bundle keys for saved state. A key must be the same in onSaveInstanceState and onCreate, or
   * the value is lost for that one recreation.
   */
  static private final String STATE_KEY_LAST_BAD_HTML                 = "LastBad7Html";
  static private final String STATE_KEY_GETTING_TRACK_INFO            = "GettingTrackInfo";
  static private final String STATE_KEY_SHOWING_TRACK_INFO            = "ShowingTrackInfo";
  static private final String STATE_KEY_PROGRESS_PENDING              = "StartProgressWhenActionReady";
  static private final String STATE_KEY_REFRESH_NEEDED                = "NeedRefreshAction";
  static private final String STATE_KEY_PLAYLIST_EXPANDABLE           = "PlaylistIsExpandable";
  static private final String STATE_KEY_STATUS_TEXT                   = "StatusText";

  static private final String STATE_KEY_TRACK_INFO_TITLE             = "TrackInfoTitle";
  static private final String STATE_KEY_TRACK_INFO_ALBUM             = "TrackInfoAlbum";
  static private final String STATE_KEY_TRACK_INFO_ARTIST            = "TrackInfoArtist";
  static private final String STATE_KEY_TRACK_INFO_YEAR              = "TrackInfoYear";
  static private final String STATE_KEY_TRACK_INFO_SHOUTCAST         = "TrackInfoShoutcast";
  static private final String STATE_KEY_TRACK_INFO_DESCRIPTION       = "TrackInfoDescription";
  static private final String STATE_KEY_TRACK_INFO_SCROLLY           = "TrackInfoScrollY";

  /**
   * The flags stop a second bind if onStart runs while a bind is still pending, and each receiver
   * is registered only when its field is null; onStop clears those fields, keeping registration
   * and unregistration paired. The final updateUiForServiceState paints an idle control bar until
   * the service connects.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindingRequested)
    {
      bindingRequested = true;

      // The START action carries player type 0; the same intent is used only to bind, not to start
      // the service.
      Intent intentStart = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
      intentStart.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

      bindService(intentStart, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter setRingtoneFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
    }

    // The cache service is started so that downloads outlive this screen, and bound to take its
    // requests; its broadcasts refresh the rows, which show each track's cache state.
    if (!cacheBound)
    {
      // startService keeps the cache service running apart from this binding; cacheBound records
      // whether the bind succeeded.
      Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
      startService(cacheIntent);
      cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioCacheServiceReceiver == null)
    {
      IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
    }

    updateUiForServiceState();
  }

  /**
   * Runs only when the activity returns from being stopped. For an expandable playlist, the
   * manager's status chooses the next step: EXPANDED starts another expansion, and SAVED reloads
   * the saved copy if it is at most 24 hours old. Any other status leaves the playlist alone.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.refresh();

      PlaylistStatus status = Audio239185_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
      {
        long maxage = 86400000L;
        requestPlaylistLoad(maxage);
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

    // Stores the first fully visible row, the player state and the current index; refreshAdapter
    // scrolls back to that row.
    saveListPosition();

    inRetainState = false;
  }

  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
  }

  /**
   * The playlist is saved first, while it is still known, unless the manager is already saving or
   * expanding; the save runs only for expandable playlists. Then the metadata-independent cache
   * task is cancelled, both services are unbound and all four receivers are removed.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable && playlist != null && !Audio239185_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinding is also needed when only bindingRequested is set, because the binding made by
    // bindService exists from the call, not from the connection.
    if (serviceBound || bindingRequested)
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindingRequested = false;
    }

    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioCacheServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    // The cached title view and seek bar are dropped. setTrackTitle and updateUiForServiceState
    // look them up again, and progressUpdater stops rescheduling itself while seekBar is null.
    titleView = null;

    seekBar = null;

    stopRefreshSpinner();

    if (progressBlinker != null)
      progressBlinker.stop();
  }

  @Override
  protected void onDestroy()
  {
    // Cancels a track-info fetch still running so its result does not reach a destroyed activity,
    // and drops the item and service references.
    if (metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    inRetainState = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // pendingItem is written only while a fetch is running; onCreate treats its presence as "track
    // info was being fetched".
    if (pendingItem != null)
      outState.putParcelable(STATE_KEY_GETTING_TRACK_INFO, pendingItem);

    outState.putString(STATE_KEY_LAST_BAD_HTML, lastBadHtml);

    outState.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, trackInfoShowing);
    // The scroll offset is read from the live dialog only while it is showing; otherwise no value
    // is written and onCreate falls back to 0.
    if (trackInfoShowing && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(STATE_KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
      }
    }

    outState.putString(STATE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(STATE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(STATE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(STATE_KEY_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(STATE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(STATE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(STATE_KEY_PROGRESS_PENDING, progressPending);
    outState.putBoolean(STATE_KEY_REFRESH_NEEDED, refreshNeeded);

    outState.putBoolean(STATE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

    outState.putString(STATE_KEY_STATUS_TEXT, statusText);
    outState.putInt("PendingPermissionType", permissionRequestType);
    outState.putInt("PendingPermissionTrack", permissionRequestArg);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * The manager receives a bare playlist carrying only id, modes and owner. It is passed through
   * the static setPlaylist before the service starts, because the intent carries only the resource
   * ids of the four arrays. SAVE_AFTER_EXPANDING asks the manager to write the JSON file
   * afterwards. The spinner started here is stopped by the PLAYLIST_EXPANDED broadcast or an
   * ERROR_EXPANDING error. The file name must match the one used by requestPlaylistLoad,
   * savePlaylist and the download-and-play load intent.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239185_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio239185/playlist_351664_214224_239185";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClass = getClass().getName();
    Playlist expansionPlaylist = expander.build();

    Audio239185_PlaylistManager.setPlaylist(expansionPlaylist);

    intent.putExtra("com.example.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239185_track_files);
    intent.putExtra("com.example.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239185_track_titles);
    intent.putExtra("com.example.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239185_track_descriptions);
    intent.putExtra("com.example.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239185_track_types);
    intent.putExtra("com.example.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239185_playlist.json");
    intent.putExtra("com.example.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshSpinner();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
   * row stored by saveListPosition.
   */
  private void refreshAdapter()
  {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239185));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }

    // A pending autoplay track starts only when the service is stopped, or paused on a different
    // playlist, so current playback is not interrupted; the index is cleared either way. For
    // example, launched with track 3 while the service is paused on this same playlist, nothing
    // starts and autoPlayTrack becomes -1.
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) ||
            (audioService.isPaused() && !playlistPlaying))
          playTrackAt(autoPlayTrack);

        autoPlayTrack = -1;
      }
      else if (needsReload)
      {
        boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) ||
            (audioService.isPaused() && !playlistPlaying))
          playTrackAt(0);
      }
      else
        return;

      needsReload = false;
    }
  }

  @Override
  public final void onTrackSelected(int trackIndex)
  {
    // A negative index, such as a row with no position, is ignored.
    if (trackIndex < 0)
      return;

    playTrackAt(trackIndex);

    getEventTag();
    getString(R.string.Audio239185_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio239185");
  }

  /**
   * The playlist's current index is set even when nothing can be played, so the list highlight
   * moves. Playback needs both an adapter item and a service. The service then gets the whole
   * playlist with start position 0 and no resume, and a play intent for this index is started.
   * Clearing titleView forces a fresh lookup of the title view.
   */
  private void playTrackAt(int trackIndex)
  {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumePlayback(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);

      startService(intent);
      titleView = null;

      // If the binding has gone, binding again lets onServiceConnected refresh the controls;
      // otherwise they are refreshed here at once.
      if (!serviceBound)
      {
        bindingRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
        updateUiForServiceState();
    }
  }

  /**
   * The binder is a ServiceBinder whose serviceReference can return null, hence the check on
   * audioService below. The controls are painted before the playlist is reconciled.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;

      updateUiForServiceState();

      if (audioService != null)
      {
        if (isPlaylistPlaying())
        {
          if (audioService.getPlayerState() == AudioService.PlaybackState.Paused)
          {
            if (progressBlinker != null)
              progressBlinker.start();
          }
        }
      }

      if (playlist != null && audioService != null)
      {
        // An empty or missing service playlist receives ours. A service already on the same
        // playlist keeps its object, which this screen and the adapter adopt, so index and modes
        // are shared rather than copied.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist))
        {
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);

          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }

        // As in refreshAdapter, a pending auto-play track starts only when the service is stopped,
        // or paused on a different playlist.
        if (autoPlayTrack >= 0)
        {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
          {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          needsReload = false;
        }
        else if (needsReload)
        {
          playTrackAt(0);
          needsReload = false;
        }
      }

      // The icons show the modes stored in preferences, not those of the service's playlist.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  /**
   * Once connected, the cache service is told to use "audio_cache.dat" and is handed this screen's
   * own "Audio239185_cache.dat" through mergeAndDeleteCache.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteCache("Audio239185_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      metadataLoader = null;
    }
  };

  /**
   * Named after the package plus ".AudioActivity". It is separate from
   * getPreferences(MODE_PRIVATE), which holds the list position; the modes live here under
   * REPEAT_MODE and PLAYLIST_MODE.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences(getPackageName()+".AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service and the playlist, updates the icon, stores the enum name and
   * shows the optional toast. commit writes synchronously on the calling thread.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String string)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);

    if (playlist != null)
      playlist.repeatMode = mode;

    updateRepeatIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (string != null && string.length() > 0)
      showToast(string);
  }

  /**
   * SHUFFLE reshuffles the list each time it is chosen; SEQUENTIAL only changes the flag, and no
   * reordering happens here.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String string)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        // When the service holds this same object, it was shuffled just above. isIdenticalTo then
        // prevents a second shuffle.
        if (playlist == null || !servicePlaylist.isIdenticalTo(playlist))
          servicePlaylist.shuffle();
      }
    }

    updateShuffleIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (string != null && string.length() > 0)
      showToast(string);
  }

  /**
   * The stored string defaults to OFF. valueOf throws IllegalArgumentException if the stored text
   * is not a constant name. The playlist, service and OFF fallbacks apply only when no preferences
   * object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences prefs = getPrefs();

    Playlist.RepeatMode mode = null;
    if (prefs != null)
    {
      String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(repeatMode);
    }

    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }

    return mode;
  }

  /**
   * Same scheme as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences prefs = getPrefs();

    Playlist.ShuffleMode mode = null;
    if (prefs != null)
    {
      String shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(shuffleMode);
    }

    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      // NO_POSITION, returned when no row is fully visible or the list is empty, is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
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

  /**
   * Share is forced into the action bar when enabled. The refresh item exists only when
   * refreshNeeded; a spinner request made before the menu existed is honoured here through
   * progressPending.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    MenuItem item;

    if (shareMenuEnabled)
    {
      item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending)
        startRefreshSpinner();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.addCommonMenuItems(inflater, menu);
  }

  /**
   * Checks the submenu entry matching the stored mode; for example, ONE_TRACK checks
   * repeat_mode_single, and any mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null)
    {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null)
      {
        Playlist.ShuffleMode mode = getShuffleMode();
        int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem checkedItem = submenu.findItem(id);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (mode)
        {
          case ONE_TRACK: id = R.id.repeat_mode_single; break;
          case ALL_TRACKS: id = R.id.repeat_mode_all; break;
          default: break;
        }

        MenuItem checkedItem = submenu.findItem(id);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * matched=true consumes the item. The two shuffle cases leave it false, so those items are also
   * passed to the superclass after the mode is changed.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean matched = false;

    switch (item.getItemId())
    {
      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        matched = true;

        break;
      }

      case R.id.share:
      {
        String textToShare = "";
        // A service holding a track supplies its now-playing text, skipped if it equals no_track;
        // a remote item then has its source appended after a space. Without a service track, the
        // playlist's current item is formatted by buildNowPlayingText.
        if (audioService != null && audioService.hasTrack())
        {
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
          {
            textToShare = getString(R.string.listening_to, nowPlayingText);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isUrl())
          {
            if (textToShare.length() > 0)
              textToShare += " ";

            textToShare += currentItem.source;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          textToShare = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (textToShare.length() == 0)
        {
          // Last fallback when both sources gave empty text.
          textToShare = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentTrack));
        }

        {
          matched = true;

          Intent sendIntent = new Intent();
          sendIntent.setAction(Intent.ACTION_SEND);
          sendIntent.setType("text/plain");
          sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
          startActivity(sendIntent);
        }

        break;
      }

      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }

      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }

      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          matched = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;
      }

      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          matched = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;
      }

      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          matched = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;
      }

      case R.id.goto_current_track:
      {
        // This entry only shows the no_current_track message.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        matched = true;
        break;
      }

      case R.id.refresh:
      {
        // The list position is saved before expansion replaces the playlist, so refreshAdapter can
        // scroll back to the same row.
        saveListPosition();
        expandPlaylist();

        getEventTag();
        getString(R.string.Audio239185_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio239185");
        Analytics.logEvent("Audio", "Refresh", null);

        matched = true;
        break;
      }
    }

    if (matched)
      return true;

    return super.onOptionsItemSelected(item);
  }

  /**
   * True only when a service is held and its playlist is the same playlist as this screen's. It
   * gates the player broadcasts, prev/next routing and the play-button state.
   */
  private boolean isPlaylistPlaying()
  {
    boolean matches = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    return matches;
  }

  /**
   * Each entry's group id encodes the action and its item id carries the row index;
   * onContextItemSelected reads both. Ringtone is offered only on devices with a phone radio.
   */
  @Override
  public final void populateContextMenu(ContextMenu menu, int index)
  {
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (ringtoneAllowed && isPhoneAvailable())
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

      if (notificationAllowed)
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

      if (alarmAllowed)
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

      if (shareAllowed)
        menu.add(4, index, 0, R.string.audio_context_menu_share);

      // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
      // cancelled while queued or downloading (13) and deleted from it once there (19).
      if (item != null && item.isDownloadable() && !item.type.isLiveStream())
      {
        // Without a cache service an empty CacheItem is used, which leads to the download entries.
        CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
        if (cacheItem.saved)
          menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
          menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        else
        {
          menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean matches = true;

    // The item id is the playlist index stored by populateContextMenu; -1 is left to the
    // superclass.
    int index = item.getItemId();
    if (index == -1)
      return super.onContextItemSelected(item);

    switch (item.getGroupId())
    {
      case 6:    // track info
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            audioItem.type.isLiveStream();
            pendingItem = audioItem;
            // Showing dialog 3 makes onPrepareDialog start the fetch for pendingItem.
            showDialog(DIALOG_GET_TRACK_INFO);
          }
        }
        break;
      }

      case 1:    // ringtone
      {
        // Setting a sound first needs the write-settings permission, then storage;
        // requestSettingsPermission comes back through onActivityResult to the storage step.
        if (ringtoneAllowed)
        {
          if (canWriteSettings())
            requestStoragePermission(1, index);
          else
            requestSettingsPermission(1, index);
        }
        break;
      }

      case 2:    // notification sound
      {
        if (notificationAllowed)
        {
          if (canWriteSettings())
            requestStoragePermission(2, index);
          else
            requestSettingsPermission(2, index);
        }
        break;
      }

      case 3:    // alarm sound
      {
        if (alarmAllowed)
        {
          if (canWriteSettings())
            requestStoragePermission(3, index);
          else
            requestSettingsPermission(3, index);
        }
        break;
      }

      case 4:    // share
      {
        if (shareAllowed)
        {
          Intent sendIntent = null;

          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
              // Uses the chosen row's item rather than the one playing.
              String textToShare = buildNowPlayingText(audioItem);
              if (textToShare.length() == 0)
                textToShare = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentTrack));

              sendIntent = new Intent();
              sendIntent.setAction(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
            }
            else
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

          if (sendIntent != null)
            startActivity(sendIntent);
        }

        break;
      }

      case (11):    // download and play
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            // Each PendingIntent gets its own request code. A later download-and-play request
            // therefore cannot reuse an earlier intent that still carries the old extras, because
            // PendingIntent matching ignores extras. Both are immutable, as Android 12 and later
            // require a mutability flag.
            int requestCode = RequestCodes.next();
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            // Besides the track index, player type and playlist id, the play intent carries the
            // manager's action prefix, the title and a PendingIntent that asks the manager to load
            // the saved JSON playlist.
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;

            Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
              playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239185_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
              playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);

            Intent loadIntent = Audio239185_PlaylistManager.createLoadIntent(this, "Audio239185_playlist.json");
            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));

            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
            if (playPendingIntent != null)
            {
              // A bound cache service receives the request directly. Otherwise the same request
              // goes out as a DOWNLOAD intent whose AUTOPLAY extras carry the play PendingIntent.
              if (audioCacheService != null)
                audioCacheService.enqueueDownload(audioItem.source, false, true, playPendingIntent);
              else
              {
                Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(intent);
              }

              getEventTag();
              getString(R.string.Audio239185_activity_title);
              Analytics.logEvent("Audio", "Play", "Audio239185");
            }
            else
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;
      }

      case (13):    // remove download
      {
        // Needs a bound cache service; without one, the choice does nothing.
        if (playlist != null && audioCacheService != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            audioCacheService.cancelDownload(audioItem.source);
          }
        }
        break;
      }

      case (12):    // download
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            // Plain download: autoplay is false and no play intent is attached.
            if (audioCacheService != null)
              audioCacheService.download(audioItem.source);
            else
            {
              String fileName = audioItem.source;
              Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", fileName);
              intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);

              startService(intent);
            }
          }
        }
        break;
      }

      // Pause and stop act only when the service is on this playlist and the row is its current
      // item; otherwise the choice is ignored.
      case (16):    // pause
      {
        if (audioService != null && playlist != null)
        {
          boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          if (playlistPlaying && playlist.isCurrentIndex(index))
          {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      }

      case (17):    // stop
      {
        if (audioService != null && playlist != null)
        {
          boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          if (playlistPlaying && playlist.isCurrentIndex(index))
          {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      }

      case (15):    // play
      {
        playTrackAt(index);

        getEventTag();
        getString(R.string.Audio239185_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239185");
        break;
      }

      case (14):    // play
      {
        playTrackAt(index);

        getEventTag();
        getString(R.string.Audio239185_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239185");
        break;
      }

      // On the playing item, playback seeks to 0 and the cache's saved position for the source is
      // reset. For any other item only the saved position is reset, which needs the cache service.
      // Rows are redrawn when anything changed.
      case (18):    // rewind to start
      {
        if (audioService != null && playlist != null)
        {
          boolean changed = false;
          boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          if (playlistPlaying && playlist.isCurrentIndex(index))
          {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            audioService.seekTo(0);

            if (audioCacheService != null)
              audioCacheService.setPlaybackPosition(playlist.getSource(index), 0);

            changed = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setPlaybackPosition(playlist.getSource(index), 0);
            changed = true;
          }

          if (changed)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      }

      case (19):    // delete (including original file)
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            // Deletes through the bound service, or else through a DELETE intent carrying the same
            // source.
            if (audioCacheService != null)
              audioCacheService.deleteDownload(audioItem.source);
            else
            {
              String fileName = audioItem.source;
              Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", fileName);
              startService(cacheIntent);
            }
          }
        }
        break;
      }

      default:
        matches = false;
        break;
    }

    return matches ? true : super.onContextItemSelected(item);
  }

  /**
   * Stores type and index first, because both permission paths finish asynchronously. When
   * permission is already granted, the sound is set at once and the request is cleared. Otherwise
   * either the rationale dialog or the system prompt follows, and the type is passed as the
   * requestCode.
   */
  private void requestStoragePermission(int type, int arg)
  {
    permissionRequestType = type;
    permissionRequestArg = arg;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String rationale = getString(R.string.file_save_permission_request);
        showPermissionDialog(rationale, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                // Uses the stored field, not the method argument, because this listener runs
                // later.
                ActivityCompat.requestPermissions(Audio239185.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestType);
                break;
              }

              // Declining or dismissing the rationale drops the pending request, so a later result
              // cannot act on it.
              case DialogInterface.BUTTON_NEGATIVE:
              {
                permissionRequestType = -1;
                permissionRequestArg = -1;
                break;
              }

              default:
              {
                permissionRequestType = -1;
                permissionRequestArg = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            permissionRequestType = -1;
            permissionRequestArg = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      }
    }
    else
    {
      switch (type)
      {
        case 1:
        {
          setItemAsRingtone(arg, RingtoneManager.TYPE_RINGTONE);
          break;
        }

        case 2:
        {
          setItemAsRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }

        case 3:
        {
          setItemAsRingtone(arg, RingtoneManager.TYPE_ALARM);
          break;
        }

        default:
        {
          // Do nothing
        }
      }

      permissionRequestType = -1;
      permissionRequestArg = -1;
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; back-press
   * dismissal goes to the cancel listener.
   */
  private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener onClick,
                                   android.content.DialogInterface.OnCancelListener onCancel)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
  }

  /**
   * Codes 1 to 3 map to the ringtone, notification and alarm types. An empty grantResults array,
   * which comes from an interrupted request, counts as a denial. The pending request is cleared
   * afterwards for every code, including those passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setItemAsRingtone(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
        break;
      }

      case 2:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setItemAsRingtone(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }

      case 3:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setItemAsRingtone(permissionRequestArg, RingtoneManager.TYPE_ALARM);
        break;
      }

      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    permissionRequestType = -1;
    permissionRequestArg = -1;
  }

  /**
   * Stores the request, then asks the user to allow writing system settings. The positive button
   * opens the system screen for this package, and the answer returns to onActivityResult under
   * code 50.
   */
  private void requestSettingsPermission(int type, int arg)
  {
    permissionRequestType = type;
    permissionRequestArg = arg;

    String rationale = getString(R.string.write_settings_permission_request);
    showPermissionDialog(rationale, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
            break;
          }

          case DialogInterface.BUTTON_NEGATIVE:
          {
            permissionRequestType = -1;
            permissionRequestArg = -1;
            break;
          }

          default:
          {
            permissionRequestType = -1;
            permissionRequestArg = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        permissionRequestType = -1;
        permissionRequestArg = -1;
      }
    });
  }

  /**
   * Kept apart from the permission request codes 1 to 3 so onActivityResult can recognise the
   * settings screen.
   */
  static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION       = 50;

  /**
   * Before API 23 there is no runtime write-settings check, so the answer is always true there.
   */
  private boolean canWriteSettings()
  {
    boolean can = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      if (!Settings.System.canWrite(this))
      {
        can = false;
      }
    }

    return can;
  }

  /**
   * Clears the fetch state at once and does the dialog work on the handler's thread. Empty
   * metadata gives the item's title and no stream text. Otherwise a song title is added after a
   * blank line, for example "Radio", a line break twice, then "Tune". The stream text is five
   * lines: status, current and unique listeners, peak, maximum and bitrate. Artist, album and year
   * are blanked; the description comes from the item.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
  {
    metadataTask = null;
    pendingItem = null;

    if (handler != null)
    {
      handler.post(new Runnable() {
        @Override
        public void run()
        {
          removeDialog(DIALOG_GET_TRACK_INFO);

          if (metadata == null || metadata == StreamMetadata.empty())
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          else
          {
            String newLine = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
              trackInfoTitle = item.title+newLine+newLine+metadata.getSongTitle();
            else
              trackInfoTitle = item.title;

            trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)+newLine+
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)+newLine+
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners)+newLine+
                    getString(R.string.metadata_max_listeners, metadata.maxListeners)+newLine+
                    getString(R.string.metadata_bitrate, metadata.bitrate);
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          trackInfoScrollY = 0;

          trackInfoShowing = true;
          showDialog(DIALOG_TRACK_INFO_ID);

          {
            String eventCategory = "Audio";
            String eventAction = "Show Track Info";
            // The analytics label tells whether the source differed from lastBadHtml.
            if (isNewHtml(item.source))
            {
              String eventLabel = "Valid 7.html";
              Analytics.logEvent(eventCategory, eventAction, eventLabel);
            }
            else
            {
              String eventLabel = "Invalid 7.html";
              Analytics.logEvent(eventCategory, eventAction, eventLabel);
            }
          }
        }
      });
    }
  }

  /**
   * Null counts as not new.
   */
  private boolean isNewHtml(String html)
  {
    boolean matches = (html != null) && !html.equals(lastBadHtml);
    return matches;
  }

  static private final int DIALOG_TRACK_INFO_ID                       = 2;
  static private final int DIALOG_GET_TRACK_INFO                      = 3;

  /**
   * Dialog 2 wraps a freshly inflated trackInfoView, and OK or cancel clears trackInfoShowing.
   * Dialog 3 is an indeterminate progress dialog; cancelling it stops the fetch and removes the
   * dialog, but only while a task exists.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;

    switch (id)
    {
      case DIALOG_TRACK_INFO_ID:
      {
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                new android.content.DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int i)
                  {
                    trackInfoShowing = false;
                  }
                }).setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                    trackInfoShowing = false;
                  }
                }).create();
        break;
      }

      case DIALOG_GET_TRACK_INFO:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (metadataTask != null)
            {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GET_TRACK_INFO);
            }
          }
        });
        break;
      }

      default:
      {
        dialog = super.onCreateDialog(id);
        break;
      }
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
    if (pendingItem != null)
    {
      pendingItem.artist = trackInfoArtist;
      pendingItem.album = trackInfoAlbum;
      pendingItem.year = trackInfoYear;
    }
    metadataTask = null;
    pendingItem = null;
  }

  /**
   * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
   * is refreshed this way each time it is prepared.
   */
  void refreshTrackInfoViews()
  {
    if (trackInfoShowing && trackInfoView != null)
    {
      TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (titleTextView != null)
      {
        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
          titleTextView.setText(trackInfoTitle);
        else
          titleTextView.setText(getString(R.string.track_has_no_title));
      }

      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0)
      {
        if (artistHeading != null)
          artistHeading.setVisibility(View.VISIBLE);
        if (artistLine != null)
          artistLine.setVisibility(View.VISIBLE);
        if (artistTextView != null)
        {
          artistTextView.setText(trackInfoArtist);
          artistTextView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (artistHeading != null)
          artistHeading.setVisibility(View.GONE);
        if (artistLine != null)
          artistLine.setVisibility(View.GONE);
        if (artistTextView != null)
          artistTextView.setVisibility(View.GONE);
      }

      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
      {
        if (albumHeading != null)
          albumHeading.setVisibility(View.VISIBLE);
        if (albumLine != null)
          albumLine.setVisibility(View.VISIBLE);
        if (albumTextView != null)
        {
          albumTextView.setText(trackInfoAlbum);
          albumTextView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (albumHeading != null)
          albumHeading.setVisibility(View.GONE);
        if (albumLine != null)
          albumLine.setVisibility(View.GONE);
        if (albumTextView != null)
          albumTextView.setVisibility(View.GONE);
      }

      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0)
      {
        if (yearHeading != null)
          yearHeading.setVisibility(View.VISIBLE);
        if (yearLine != null)
          yearLine.setVisibility(View.VISIBLE);
        if (yearTextView != null)
        {
          yearTextView.setText(trackInfoYear);
          yearTextView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (yearHeading != null)
          yearHeading.setVisibility(View.GONE);
        if (yearLine != null)
          yearLine.setVisibility(View.GONE);
        if (yearTextView != null)
          yearTextView.setVisibility(View.GONE);
      }

      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
      {
        if (shoutcastHeading != null)
          shoutcastHeading.setVisibility(View.VISIBLE);
        if (shoutcastLine != null)
          shoutcastLine.setVisibility(View.VISIBLE);
        if (shoutcastText != null)
        {
          shoutcastText.setText(trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (shoutcastHeading != null)
          shoutcastHeading.setVisibility(View.GONE);
        if (shoutcastLine != null)
          shoutcastLine.setVisibility(View.GONE);
        if (shoutcastText != null)
          shoutcastText.setVisibility(View.GONE);
      }

      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0)
      {
        if (descriptionHeading != null)
          descriptionHeading.setVisibility(View.VISIBLE);
        if (descriptionLine != null)
          descriptionLine.setVisibility(View.VISIBLE);
        if (descriptionTextView != null)
        {
          descriptionTextView.setText(trackInfoDescription);
          descriptionTextView.setVisibility(View.VISIBLE);

          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
            scrollView.post(new Runnable() {
              @Override
              public void run()
              {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
        }
      }
      else
      {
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
   * Runs each time a dialog is shown, so dialog 2 is refilled and each showing of dialog 3 starts
   * a new fetch for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case DIALOG_TRACK_INFO_ID:
      {
        refreshTrackInfoViews();
        break;
      }

      case DIALOG_GET_TRACK_INFO:
      {
        final AudioItem item = pendingItem;
        if (item != null)
        {
          // A live stream is queried with MetadataFetchTask unless its source equals lastBadHtml,
          // in which case the dialog opens at once with empty metadata.
          if (item.type.isLiveStream())
          {
            if (isNewHtml(item.source))
            {
              pendingItem = item;

              MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio239185_TrackInfoResultListener(this, item));
              metadataTask = fetchTask;
              fetchTask.execute(new String[] { item.source });
            }
            else
            {
              showTrackInfo(item, StreamMetadata.empty());
            }
          }
          else
          {
            pendingItem = item;
            MetadataCallback receiver = new Audio239185_TrackInfoMetadataCallback(this, item);

            if (item.isAsset())
            {
              AssetInfoTask assetTask = new AssetInfoTask(receiver);
              metadataTask = assetTask;
              try
              {
                String fileName = item.source;
                // Assets are looked up under the playlist's folder when one is set; for example,
                // folder "audio" and source "a.mp3" open "audio/a.mp3".
                String folderName = playlist != null ? playlist.folder : null;
                if (folderName != null && !"".equals(folderName))
                  fileName = folderName+"/"+fileName;

                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
              }
              catch (IOException e)
              {
                // openFd throws IOException when the asset is missing, or stored compressed so it
                // cannot be opened as a file descriptor.
                e.printStackTrace();

                // The info dialog then shows what the item itself says.
                if (handler != null)
                  handler.post(new Audio239185_TrackInfoFallbackRunnable(this, item));
              }
            }
            else
            {
              // Any other non-stream item is read by FileInfoTask with its source string.
              FileInfoTask fileTask = new FileInfoTask(receiver);
              metadataTask = fileTask;
              fileTask.execute(new String[] { item.source });
            }
          }
        }
        else
        {
          // Without a pending item the fetch cannot start, so the failure runnable is posted and
          // the error is logged.
          if (handler != null)
            handler.post(new Audio239185_UnableToGetTrackInfoRunnable(this));

          {
            String eventCategory = "Audio";
            String eventAction = "Show Track Info";
            String eventLabel = "Error (AudioItem null)";
            Analytics.logEvent(eventCategory, eventAction, eventLabel);
          }
        }

        break;
      }
    }
  }

  /**
   * After the settings screen, a granted permission moves the stored request on to the storage
   * step; a refusal drops it. The result is always passed to the superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
      {
        if (canWriteSettings())
        {
          if (permissionRequestType != -1 && permissionRequestArg != -1)
            requestStoragePermission(permissionRequestType, permissionRequestArg);
        }
        else
        {
          permissionRequestType = -1;
          permissionRequestArg = -1;
        }
        break;
      }

      default:
      {
        // Do nothing
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Assumes a phone when no TelephonyManager is returned; PHONE_TYPE_NONE, as on devices without a
   * cellular radio, gives false.
   */
  private boolean isPhoneAvailable()
  {
    boolean available = true;

    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null)
      available = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    return available;
  }

  /**
   * Needs mounted external storage, a playlist and a valid index. Live streams are refused with a
   * message naming the sound type, and a ringtone also needs a phone. Otherwise SetRingtoneService
   * receives the item, the playlist folder and the type, and reports back by broadcast.
   */
  private void setItemAsRingtone(int index, int type)
  {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      AudioItem item = null;
      if (playlist != null)
      {
        if (playlist.isValidIndex(index))
          item = playlist.getItem(index);

        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
          }
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
    {
      String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Accepts only the three RingtoneManager types used in this class; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type)
  {
    String typeName = null;

    switch(type) {
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: "+type);
    }

    return typeName;
  }

  /**
   * Example: title "Song", album "A", year "1999" and extra info "128k" give "Song (A, 1999,
   * 128k)". Parts that are empty are dropped along with their comma. A remote item gets its uri
   * appended after a space. Without a title, the uri is used. A non-empty result is wrapped in the
   * listening_to string.
   */
  private String buildNowPlayingText(AudioItem audioItem)
  {
    String text = "";
    if (audioItem != null)
    {
      if (audioItem.title != null && audioItem.title.length() > 0)
      {
        String album = audioItem.album;
        String year = audioItem.year;
        String shoutcastStats = audioItem.shoutcast;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        boolean hasShoutcast = (shoutcastStats != null && shoutcastStats.length() > 0);

        text = audioItem.title;
        if (hasAlbum || hasYear || hasShoutcast)
        {
          text += " (";

          if (hasAlbum)
          {
            text += album;
            if (hasYear)
            {
              text += ", "+year;
              if (hasShoutcast)
                text += ", "+shoutcastStats;
            }
            else if (hasShoutcast)
              text += ", "+shoutcastStats;
          }
          else if (hasYear)
          {
            text += year;
            if (hasShoutcast)
              text += ", "+shoutcastStats;
          }
          else if (hasShoutcast)
            text += shoutcastStats;

          text += ")";
        }

        if (audioItem.isUrl())
        {
          if (text.length() > 0)
            text += " ";
          text += audioItem.source;
        }
      }
      else if (audioItem.source != null && audioItem.source.length() > 0)
      {
        text = audioItem.source;
      }
    }

    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Play starts the playlist's current index, or 0 without a playlist, after handing the playlist
   * to the service. Prev and next go to the service when it is playing this playlist; otherwise
   * only the local index moves and the rows are redrawn.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      final int id = view.getId();

      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

          int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", track);
          intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

          startService(intent);

          getEventTag();
          getString(R.string.Audio239185_activity_title);
          Analytics.logEvent("Audio", "Play", "Audio239185");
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
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
        Playlist.ShuffleMode newMode = getShuffleMode();
        if (newMode == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        // step; shuffle simply toggles.
        Playlist.RepeatMode newMode = getRepeatMode();
        switch (newMode)
        {
          case ALL_TRACKS:
          {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }

          case ONE_TRACK:
          {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }

          case OFF:
          {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
        }
      }
    }
  }

  /**
   * The refresh item's expanded action view serves as the spinner. Without the item the request is
   * remembered in progressPending until onCreateOptionsMenu runs.
   */
  private void startRefreshSpinner()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    }
    else
      progressPending = true;
  }

  private void stopRefreshSpinner()
  {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

    progressPending = false;
  }

  /**
   * Looks the seek bar up again on each call, since onStop drops it. If the service is not playing
   * this playlist, the bar is disabled and zeroed, the play button shows, the title reads
   * no_track, blinking stops and the rows are redrawn. Otherwise the bar's maximum is the track
   * duration, and a position or duration of -1 shows "0:00".
   */
  private void updateUiForServiceState()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      seekBar.setEnabled(false);

      if (audioService == null || !isPlaylistPlaying())
      {
        seekBar.setProgress(0);

        setPlayButtonVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));

        showTitleBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);

          // The service's text replaces the title only when none is shown yet or it still reads
          // no_track, so a message already on screen is kept.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());

          int current = audioService.getCurrentPosition();
          if (current != -1)
          {
            seekBar.setProgress(current);

            String timeStr = TimeFormatter.format(current);
            setCurrentTime(timeStr);
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int total = audioService.getDuration();
          if (total != -1)
          {
            String timeStr = TimeFormatter.format(total);
            setTotalTime(timeStr);
          }
          else
            setTotalTime("0:00");

          // While playing, progressUpdater is posted one second later and then keeps rescheduling
          // itself.
          if (audioService.isPlaying())
          {
            final Runnable r = progressUpdater;
            seekBar.postDelayed(r, 1000);
          }
        }
        else
          seekBar.setProgress(0);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only while this playlist is playing; the time label
            // follows the drag either way.
            if (fromUser)
            {
              if (audioService != null)
              {
                if (isPlaylistPlaying())
                  audioService.seekTo(progress);

                String timeStr = TimeFormatter.format(progress);
                setCurrentTime(timeStr);
              }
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

        setPlayButtonVisible(audioService.isPlaying());
      }
    }
  }

  /**
   * Every 1000 ms it copies the service position to the bar and the time label, and it reschedules
   * only while the service plays and seekBar is set, so pausing or onStop ends the chain.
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
          int position = audioService.getCurrentPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);

            String timeStr = TimeFormatter.format(position);
            setCurrentTime(timeStr);
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying())
          {
            final Runnable r = this;
            seekBar.postDelayed(r, 1000);
          }
        }
      }
    }
  };

  /**
   * The manager answers PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver
   * expand the arrays instead.
   */
  private void requestPlaylistLoad(long maxAgeMillis)
  {
    Intent loadIntent = new Intent("com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.action.LOAD", null, this, Audio239185_PlaylistManager.class);
    loadIntent.putExtra("com.example.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239185_playlist.json");
    loadIntent.putExtra("com.example.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * The playlist travels through the manager's static setter before the SAVE intent, because the
   * intent carries only the file name.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.action.SAVE", null, this, Audio239185_PlaylistManager.class);
    saveIntent.putExtra("com.example.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239185_playlist.json");
    Audio239185_PlaylistManager.setPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * "Visible" means playback is running: the pause button shows and play is hidden. It is forced
   * false unless the service is on this playlist, so another screen's playback never shows pause
   * here.
   */
  private void setPlayButtonVisible(boolean visible)
  {
    if (visible && !isPlaylistPlaying())
      visible = false;

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
    {
      if (visible)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (visible)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * SHUFFLE keeps the current drawable and uses the primary tint; every other mode resets the
   * shuffle drawable with the secondary tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null)
    {
      switch (mode)
      {
        case SEQUENTIAL:
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

          break;

        case SHUFFLE:
          shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

          break;
      }
    }
  }

  /**
   * ONE_TRACK swaps in the repeat-one icon and ALL_TRACKS the plain repeat icon, both with the
   * primary tint; OFF uses the plain icon with the secondary tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null)
    {
      switch (mode)
      {
        case ONE_TRACK:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case OFF:
        default:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * One Toast is reused, so quick repeated taps replace its text instead of queueing several
   * messages.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void setTotalTime(String string)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);

    if (totalTimeView != null)
      totalTimeView.setText(string);
  }

  private void setCurrentTime(String string)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(string);
  }

  /**
   * statusText is stored even when the view is missing, so the text still survives recreation.
   */
  private void setTrackTitle(String string)
  {
    statusText = string;

    if (titleView == null)
      titleView = (TextView) findViewById(R.id.track_title);

    if (titleView != null)
      titleView.setText(string);
  }

  /**
   * Each tick flips the current-time label between visible and invisible. It is started when
   * playback is paused and stopped by showTitleBlink, which also leaves the label visible.
   */
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);

        blinkVisible = !blinkVisible;
      }
    }
  });

  // Stops blinking and leaves the current time visible
  private void showTitleBlink()
  {
    if (progressBlinker != null && currentTimeView != null)
    {
      progressBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * False without a cache service or with an empty name; otherwise the file at the cache service's
   * path for that name must exist.
   */
  private boolean cachedFileExists(String fileName)
  {
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
  }

  private void resetProgress()
  {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);

    setCurrentTime("0:00");
  }

  // Hands the new playlist to the service, keeping the track the service is currently on
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Callers pass the playlist field itself, so isIdenticalTo asks whether the service already
    // holds this object; if so, only the player state is copied. A service on some other playlist
    // is left untouched. Otherwise the service's current item is located in the new list by index,
    // then by item, then by source. For example, a service on index 4 whose item matches keeps
    // index 4.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.validate();
        if (!servicePlaylist.isIdenticalTo(playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
            return;

          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              index = newPlaylist.indexOf(item);
              if (index == -1)
                index = newPlaylist.indexOfSource(item.source);
            }
            else
              index = -1;
          }

          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }

        newPlaylist.playerState = audioService.getPlayerState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }

  /**
   * Reacts to the manager's results. Modes are read from preferences before the playlist is
   * replaced, and playlistPlaying is computed against the old playlist, meaning a service with no
   * playlist or the same one.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio239185_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // The order matters: the service is synced first, then the adapter, icons and saved
          // copy, and only then is the UI refreshed against the service.
          syncServicePlaylist(playlist);

          refreshAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // The loaded playlist is saved again at once; after expansion the manager saves it
          // itself because of SAVE_AFTER_EXPANDING.
          savePlaylist();

          if (playlistPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateUiForServiceState();

          if (audioService != null && isPlaylistPlaying())
          {
            AudioService.PlaybackState pState = audioService.getPlayerState();
            if (pState == AudioService.PlaybackState.Paused)
            {
              if (progressBlinker != null)
                progressBlinker.start();
            }
          }
        }
        stopRefreshSpinner();
      }
      else if ("com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // With no usable saved copy, the arrays are expanded instead, which keeps the spinner
        // running.
        expandPlaylist();
      }
      else if ("com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio239185_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (playlistPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshSpinner();
      }
      else if ("com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.example.dev18.hebrewaudiobible.Audio239185.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
        if (statusText != null)
        {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant. Only an expansion error stops the spinner here.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status)
          {
            case ERROR_EXPANDING:
            {
              stopRefreshSpinner();
              break;
            }

            case ERROR_LOADING:
            {
              break;
            }

            case ERROR_SAVING:
            {
              break;
            }

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Any of the four cache broadcasts redraws all rows.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // The rows show each track's cache state
      if (recyclerView != null && recyclerView.getAdapter() != null)
        recyclerView.getAdapter().notifyDataSetChanged();
    }
  }

  /**
   * Each player broadcast is ignored unless the service is playing this screen's playlist, so
   * another screen's playback does not change this control bar.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlaylistPlaying())
        return;

      if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
        String currentStateText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
        intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
        // The state name must match a PlaybackState constant, or valueOf throws.
        AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(currentStateText);
        switch (currentState) {
          // Preparing shows the new title and the pause button, stops blinking and zeroes progress
          // before the first position arrives.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            setPlayButtonVisible(true);
            showTitleBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");
            break;
          }

          // Stopped zeroes progress, shows play and blanks a title that is anything other than
          // no_track.
          case Stopped: {
            resetProgress();

            setPlayButtonVisible(false);
            showTitleBlink();

            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          }

          case Playing: {
            updateUiForServiceState();
            setPlayButtonVisible(true);
            showTitleBlink();
            break;
          }

          // Paused shows the play button and blinks the current time until playback resumes or
          // stops.
          case Paused: {
            setPlayButtonVisible(false);
            if (progressBlinker != null) {
              progressBlinker.start();
            }
            break;
          }

          default: {
            break;
          }
        }

        // Rows are redrawn after every state change, since they show playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPos = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);

          String timeStr = TimeFormatter.format(seekPos);
          setCurrentTime(timeStr);
        }
      } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. A non-empty text arriving while the service is stopped and
        // a real title is shown blanks the title instead.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped)
          {
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
        // The error text is shown in the title line.
        String textId = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
        if (textId != null) {
          setTrackTitle(textId);
        }
      }
    }
  }

  /**
   * Receives SetRingtoneService's result and error broadcasts; neither branch changes this screen.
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

  // Brings the cache states of the playlist's items in line with the files and the player
  final class CacheStateTask extends AsyncTask
  {
    /**
     * The activity whose playlist and services are read; it must be set before execute, since
     * doInBackground dereferences it without a check.
     */
    Audio239185 activity;

    @Override
    protected final void onPostExecute(Object result)
    {
      // Rows are redrawn only when the pass changed something and was not cancelled.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    /**
     * Runs on a background thread and reads the activity's fields directly. With a player service,
     * each loaded cache entry is reconciled as explained below; auto-download starts queued items,
     * and a PLAYING or STREAMING entry that is not the current item becomes STOPPED. The current
     * item is then marked STREAMING, PLAYING or PAUSED; in any other player state it is skipped
     * without marking a change.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null)
      {
        boolean cacheEnabled = CacheSettings.isEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem nowPlaying = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String fileName = audioItem.source;
              boolean isCurrent = audioItem.isSameItem(nowPlaying);
              if (activity.audioCacheService.isLoaded(fileName))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                // A downloaded flag is dropped when caching is off or the file is gone. A
                // DOWNLOADED state without the flag becomes downloaded if the file exists, and
                // READY otherwise.
                if (cacheItem.saved)
                {
                  if (!(cacheEnabled && activity.cachedFileExists(fileName)))
                  {
                    activity.audioCacheService.setSaved(fileName, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (cacheEnabled && activity.cachedFileExists(fileName))
                    activity.audioCacheService.setSaved(fileName, true);
                  else
                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.READY);
                  changed = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    activity.audioCacheService.download(audioItem.source);
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playing || !isCurrent))
                {
                  activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              if (playing && isCurrent)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                  else
                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                }
                else
                {
                  if (!activity.audioService.isPaused())
                    continue;
                  activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a player service only the downloaded-flag rules apply; continue skips items
          // left unchanged, so changed stays false for them.
          int size = activity.playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String fileName = audioItem.source;
              if (activity.audioCacheService.isLoaded(fileName))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                if (cacheItem.saved)
                {
                  if (cacheEnabled && activity.cachedFileExists(fileName))
                    continue;
                  activity.audioCacheService.setSaved(fileName, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (cacheEnabled && activity.cachedFileExists(fileName))
                    activity.audioCacheService.setSaved(fileName, true);
                  else
                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.READY);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      // Boxed so onPostExecute can read it back as a Boolean.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }
  }

  /**
   * Launch extras read in onCreate: the track index to autoplay, and a flag whose value is read
   * but not used.
   */
  static private final String EXTRA_AUTOPLAY_TRACK                    = "AutoPlayTrack";
  static private final String EXTRA_FROM_NOTIFICATION                 = "fromNotification";
}
