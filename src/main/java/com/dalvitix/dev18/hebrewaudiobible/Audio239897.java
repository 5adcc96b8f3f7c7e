/*
 * Shows a playlist of audio tracks defined in resource arrays, with player controls that drive
 * AudioService and per-track download actions that go through AudioCacheService. onCreate builds a
 * fixed playlist at once, or asks Audio239897_PlaylistManager to load or expand it; the manager
 * answers by local broadcast to PlaylistManagerReceiver. onStart binds both services and registers
 * four local receivers, and onStop undoes all of it. When AudioService connects, the activity
 * shares its playlist with the service and may start a pending track, and the service's state
 * broadcasts then drive the seek bar, times, title and play/pause buttons. Long-pressing a track
 * opens a context menu for track info (fetched by background tasks into a dialog), sharing,
 * setting the track as a device sound through a chain of permission steps, and cache download,
 * cancel and delete. Repeat and shuffle modes are kept in shared preferences and applied to both
 * the activity's playlist and the service's.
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
 * Acts as the click listener for every control button and as the PlaylistAdapter's context-menu
 * and item-click listener, so the adapter calls populateContextMenu and onTrackSelected on this
 * activity.
 */
public class Audio239897 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

  // SharedPreferences keys
  private static final String PREFS_ACTIVITY_NAME = "com.example.dev18.hebrewaudiobible.AudioActivity";
  /**
   * Hold the enum constant names of the repeat and shuffle modes; getRepeatMode and
   * getPlaylistMode turn them back into constants with valueOf, so a stored name must match a
   * current constant.
   */
  private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
  private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";

  // Context menu groups
  private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
  /**
   * The group id of each context menu item selects the action in onContextItemSelected, while the
   * item id carries the playlist index of the long-pressed track.
   */
  private static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_SET_AS_ALARM_SOUND = 3;
  private static final int MENU_GROUP_TRACK_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_CACHE_ITEM_START = 11;
  private static final int MENU_GROUP_CACHE_ITEM_DOWNLOAD = 12;
  private static final int MENU_GROUP_CACHE_ITEM_CANCEL = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_PLAY_CACHED = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_CACHE_ITEM_STOP = 18;
  private static final int MENU_GROUP_CACHE_ITEM_REMOVE = 19;

  // Dialog ids
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Ids passed to showDialog: onCreateDialog builds each dialog once, and onPrepareDialog runs on
   * every show, which is where the progress dialog starts a metadata fetch.
   */
  private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

  // Permission and activity request codes
  private static final int PERMISSION_REQUEST_SET_AS_RINGTONE = 1;
  /**
   * Each value serves both as a requestPermissions request code and as mPendingPermissionAction,
   * so onRequestPermissionsResult can map the code back to a ringtone, notification or alarm sound
   * type.
   */
  private static final int PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND = 2;
  private static final int PERMISSION_REQUEST_SET_AS_ALARM_SOUND = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume the
   * pending set-as-sound action.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * True from the moment the info dialog is shown until OK or cancel; it is saved in instance
   * state, and onCreate then loads the playlist with a maximum age of 0 instead of one day.
   */
  boolean mShowingTrackInfo;
  /**
   * Scroll offset of the info dialog's ScrollView, read from the live view in onSaveInstanceState
   * and reapplied by prepareTrackInfoView after layout.
   */
  int mTrackInfoScrollY;
  /**
   * Texts of the info dialog's sections; for artist, album, year, stream details and description,
   * a null or empty value hides that section's heading, divider and text.
   */
  String mTrackInfoTitle;
  String mTrackInfoAlbum;
  String mTrackInfoArtist;
  String mTrackInfoYear;
  String mTrackInfoShoutcast;
  String mTrackInfoDescription;
  /**
   * Track whose info is being fetched: set when a fetch starts and cleared when it ends, fails or
   * is cancelled. A non-null value is saved in instance state, and onCreate restores it.
   */
  AudioItem mTrackInfoAudioItem;
  /**
   * Root view of the info dialog, inflated anew each time onCreateDialog builds DIALOG_TRACK_INFO;
   * prepareTrackInfoView fills it.
   */
  private View mTrackInfoView;
  /**
   * The running fetch task; the progress dialog's cancel listener and onDestroy cancel it.
   */
  TrackInfoTask mTrackInfoTask;
  /**
   * True when Playlist.isExpandable reports that the resource arrays need the manager to expand
   * them; the playlist is then loaded from PLAYLIST_FILENAME or expanded by the manager, and saved
   * again in onStop.
   */
  private boolean mPlaylistExpandable;

  /**
   * Source compared by isNewTrackInfo; a live-stream item whose source equals it skips the
   * metadata fetch. Being volatile, a write from any thread is visible on the main thread.
   */
  volatile String mLastBad7Html;

  /**
   * Static, so a single state object is shared by every instance of this activity;
   * checkActivityState passes it this activity and the tag "none".
   */
  private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();
  @Override
  protected final boolean checkActivityState() {
    return activityState.check(this, "none");
  }

  // Set when the first track should be played once the playlist and the service are ready.
  private boolean mStartPlaybackOnConnect;

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio239897_activity_title);
  }

  /**
   * The layout set here must contain R.id.recycler, since onCreate calls methods on the recycler
   * view without a null check.
   */
  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  /**
   * The list of tracks; refreshPlaylistView gives it a PlaylistAdapter, and savePlayerState reads
   * the first fully visible row from the layout manager.
   */
  protected RecyclerView mRecyclerView;
  protected LinearLayoutManager mLayoutManager;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
   */
  private boolean mRetainingConfig;

  /**
   * Obtained in onCreate; each receiver field below is non-null only while registered, which lets
   * onStart register once and onStop unregister once.
   */
  private LocalBroadcastManager mLocalBroadcastManager;
  private AudioServiceReceiver mAudioServiceReceiver;
  private SetRingtoneReceiver mRingtoneReceiver;
  private PlaylistManagerReceiver mPlaylistReceiver;
  private AudioCacheServiceReceiver mCacheReceiver;

  // The refresh menu item, or null if the refresh action is not shown.
  private MenuItem mRefreshMenuItem;
  /**
   * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
   * replays it, and showRefreshSpinner or hideRefreshSpinner clear it.
   */
  private boolean mStartProgressWhenReady;
  /**
   * True only for an expandable playlist; it keeps the refresh item in the options menu.
   */
  private boolean mNeedRefreshAction;

  /**
   * File the playlist manager loads from and saves to; the load, save, expand and
   * download-and-play requests all pass this name.
   */
  private static final String PLAYLIST_FILENAME = "Audio239897_playlist.json";
  /**
   * Keys of the instance state bundle; onSaveInstanceState writes them and onCreate reads them
   * back.
   */
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATE_STATUS_TEXT = "StatusText";

  /**
   * The playlist shown in the list. It may be replaced by the service's own instance when both are
   * the same playlist, or by the manager's result after a load or expand.
   */
  private Playlist mPlaylist;

  /**
   * Index passed to NowPlayingFormatter.getTitle for the fallback share text when no other text
   * can be built.
   */
  int mSelectedIndex = -1;

  /**
   * Seek bar, re-looked-up by refreshPlaybackUi on each call; onStop sets it to null.
   */
  private SeekBar mSeekBar;

  private TextView mCurrentTimeView;

  private TextView mTotalTimeView;

  /**
   * Cached title view; null forces the next setTrackTitle to look it up, and a null value also
   * lets refreshPlaybackUi overwrite the title.
   */
  private TextView mTrackTitleView;

  /**
   * References taken from each ServiceBinder on connection; they stay null until the connection
   * arrives, so callers check them before use.
   */
  private AudioService mAudioService;
  private AudioCacheService mAudioCacheService;

  // Used when permissions are required.
  private int mPendingPermissionAction = -1;
  /**
   * Track index paired with mPendingPermissionAction; -1 in both means no set-as-sound action is
   * pending. The pair survives the permission dialogs, the settings screen and instance state.
   */
  private int mPendingPermissionTrack = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType mPlayerType = PlayerType.STREAM;

  /**
   * Accent and inactive tints; applyThemeColors replaces both before any icon update uses them.
   */
  private int mAccentColor = -536870913;
  private int mInactiveColor = -536870913;

  /**
   * Background of the music controls, set from applyColors when the base class supplies a color
   * other than -1.
   */
  private int mControlsBackgroundColor;

  /**
   * A single reused toast, so each new message replaces the one showing instead of queueing behind
   * it.
   */
  private Toast mToast = null;

  /**
   * Set when the audio service connects and cleared on disconnect or in onStop; together with
   * mBindRequested it prevents a second bindService call while the first is pending.
   */
  private boolean mServiceBound = false;
  // This is set when binding is requested but not completed.
  private boolean mBindRequested = false;

  private static boolean sFirstLaunch = true;

  private ImageButton mPlayButton;
  private ImageButton mPauseButton;

  /**
   * A no-argument Handler uses the looper of the thread that creates the activity, the main
   * thread, so runnables posted to it can update views.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation read once in onCreate.
   */
  private int mDisplayRotation = -1;

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is consumed
   * once, when the service connects or when refreshPlaylistView runs with the service present.
   */
  private int mAutoPlayTrack = -1;

  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask mCacheSyncTask;

  /**
   * Cleared when the cache service disconnects.
   */
  private TrackInfoLoader mPlaylistTracker;
  /**
   * Set from bindService's return value, so it is true as soon as the bind request is accepted,
   * before onServiceConnected runs.
   */
  private boolean mCacheServiceBound;

  /**
   * Flips on every blink tick so the current-time view alternates between visible and invisible.
   */
  private boolean mTimerToggle = false;

  /**
   * Flags that decide which context menu entries populateContextMenu adds and which actions
   * onContextItemSelected performs.
   */
  private boolean mRingtoneEnabled = false;
  private boolean mNotificationEnabled = false;
  private boolean mAlarmEnabled = false;
  private boolean mShareEnabled = true;

  /**
   * When true, onCreateOptionsMenu shows share as an action; when false, it removes the share
   * item.
   */
  private boolean mShowShareAction = true;

  /**
   * Last text shown in the title view. It is saved in instance state and compared with the
   * no_track string to decide whether a title may be overwritten.
   */
  private String mStatusText;

  /**
   * On connection, adopts the service's playlist when it is the same one, or hands ours to a
   * service without a playlist, then starts any pending track.
   */
  private ServiceConnection mAudioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is this app's ServiceBinder; the null checks below cover the case where get()
      // returns null.
      mAudioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      mServiceBound = true;

      // The controls are refreshed before any playlist handover, so they reflect the service's
      // state at once; a paused track of this playlist starts the time blinking.
      refreshPlaybackUi();
      if (mAudioService != null && isPlaylistActive() &&
          mAudioService.getPlayerState() == AudioService.PlaybackState.Paused) {
        blinkCurrentTime();
      }

      if (mPlaylist != null && mAudioService != null) {
        Playlist servicePlaylist = mAudioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Same playlist: the service's instance replaces ours, so both sides share one object
          // and one current index, and the adapter is pointed at it.
          if (mPlaylist.isSamePlaylist(servicePlaylist)) {
            mPlaylist = servicePlaylist;
            // startPosition is cleared and position restore is turned off so the service does not
            // jump to a stored offset when playback starts from this screen.
            mAudioService.startPosition = 0;
            mAudioService.setResumePlayback(false);

            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // The service has no playlist or an empty one, so it receives ours with a zero start
          // position and without resuming.
          mAudioService.setPlaylist(mPlaylist);
          mAudioService.startPosition = 0;
          mAudioService.setResumePlayback(false);
        }

        // A track may start only when the service is stopped, or paused on a different playlist.
        // For example, with the service paused on this playlist and mAutoPlayTrack 3, canAutoPlay
        // is false: nothing starts, but the request is still cleared.
        boolean canAutoPlay = mAudioService.isStopped() || (mAudioService.isPaused()
            && !mPlaylist.isSamePlaylist(mAudioService.getPlaylist()));
        // An explicit autoplay track takes precedence over starting at the first track, and both
        // requests are cleared so a later reconnect does not start playback again.
        if (mAutoPlayTrack >= 0) {
          if (canAutoPlay) {
            e(mAutoPlayTrack);
          }
          mAutoPlayTrack = -1;
          mStartPlaybackOnConnect = false;
        } else if (mStartPlaybackOnConnect) {
          if (canAutoPlay) {
            e(0);
          }
          mStartPlaybackOnConnect = false;
        }
      }
      // Icons are taken from the stored preferences rather than from the service.
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; mAudioService keeps its reference until onDestroy.
      mServiceBound = false;
    }
  };

  private ServiceConnection mCacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      mAudioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      mCacheServiceBound = true;
      // Sets the cache file the service uses, then has it merge and delete this activity's own
      // cache file.
      mAudioCacheService.setCurrentFile("audio_cache.dat");
      mAudioCacheService.mergeAndDeleteCache("Audio239897_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      mCacheServiceBound = false;
      // Also drops the tracker, so it cannot outlive the binding.
      mPlaylistTracker = null;
    }
  };

  /**
   * Each tick toggles the current-time view's visibility. blinkCurrentTime starts the timer while
   * paused, and startTitleBlink stops it and leaves the view visible.
   */
  private BlinkTimer mBlinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (mCurrentTimeView != null) {
        if (mTimerToggle) {
          mCurrentTimeView.setVisibility(View.VISIBLE);
        } else {
          mCurrentTimeView.setVisibility(View.INVISIBLE);
        }
        mTimerToggle = !mTimerToggle;
      }
    }
  });

  /**
   * Polls the service once a second while it plays. It reposts itself only while isPlaying() is
   * true, so a pause or stop ends the loop; a position of -1 is set on the seek bar as is but
   * shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // Returns without reposting, which ends the loop once the service reference is gone.
      if (mAudioService == null) {
        return;
      }

      if (mSeekBar != null) {
        int seekPosition = mAudioService.getCurrentPosition();
        if (seekPosition != -1) {
          mSeekBar.setProgress(seekPosition);
          setCurrentTimeText(formatTime(seekPosition));
        } else {
          mSeekBar.setProgress(seekPosition);
          setCurrentTimeText("0:00");
        }
        if (mAudioService.isPlaying()) {
          mSeekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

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
   * Handles the playlist manager's replies: a loaded or expanded playlist replaces mPlaylist with
   * the repeat and shuffle modes from preferences, a failed load triggers an expand, and an expand
   * error hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dalvitix.dev18.hebrewaudiobible.Audio239897.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Computed before mPlaylist is replaced: true when the service has no playlist or holds
        // the same playlist as the old mPlaylist, in which case the new playlist is handed to the
        // service below.
        boolean isPlaying = mAudioService != null &&
            (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSamePlaylist(mPlaylist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist serviceLoadedPlaylist = Audio239897_PlaylistManager.getPlaylist();
        if (serviceLoadedPlaylist != null) {
          // The modes come from preferences, overriding whatever the loaded playlist carried.
          mPlaylist = serviceLoadedPlaylist;
          mPlaylist.repeatMode = repeatMode;
          mPlaylist.shuffleMode = shuffleMode;
          syncServicePlaylist(mPlaylist);
          refreshPlaylistView();
          updateModeIcons();
          // A freshly loaded playlist is written back to PLAYLIST_FILENAME; the expanded case
          // below skips this because requestPlaylistExpand asks the manager to save after
          // expanding.
          savePlaylistFile();
          if (isPlaying) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.startPosition = 0;
          }
          refreshPlaybackUi();
          if (mAudioService != null && isPlaylistActive()
              && mAudioService.getPlayerState() == AudioService.PlaybackState.Paused) {
            blinkCurrentTime();
          }
        }
      } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // Nothing usable was loaded from the file, so the manager is asked to build the playlist
        // from the resource arrays.
        requestPlaylistExpand();
      } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239897.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean isPlaying = mAudioService != null &&
            (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSamePlaylist(mPlaylist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist serviceLoadedPlaylist = Audio239897_PlaylistManager.getPlaylist();
        if (serviceLoadedPlaylist != null) {
          mPlaylist = serviceLoadedPlaylist;
          mPlaylist.repeatMode = repeatMode;
          mPlaylist.shuffleMode = shuffleMode;
          // Same steps as the loaded case, except that no save is requested here.
          syncServicePlaylist(mPlaylist);
          refreshPlaylistView();
          updateModeIcons();
          if (isPlaying) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.startPosition = 0;
          }
        }
        // The spinner is hidden whether or not a playlist arrived.
        hideRefreshSpinner();
      } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239897.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239897.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String status = intent.getStringExtra(
              "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws for a status name that is not a PlaylistStatus constant; only the
          // expand error changes the screen.
          PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
          switch (statusCode) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Any cache broadcast redraws every row, because each row shows its track's cache state.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
        mRecyclerView.getAdapter().notifyDataSetChanged();
      }
    }
  }

  /**
   * Turns the audio service's broadcasts into control updates, and ignores all of them while the
   * service holds a different playlist or none.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistActive()) {
        return;
      }
      if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
        intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra is missing or is not a PlaybackState constant name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          case Preparing:
            if (mAudioService != null) {
              setTrackTitle(mAudioService.getNowPlayingText());
            }
            // Passing true shows the pause button and hides play, while preparing already counts
            // as playing.
            setPlayPauseVisible(true);
            startTitleBlink();
            if (mSeekBar != null) {
              mSeekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          // On stop, the position resets and play is shown; the title is blanked unless it already
          // holds the no_track text, which is left in place.
          case Stopped:
            resetProgress();
            setPlayPauseVisible(false);
            startTitleBlink();
            if (mStatusText != null &&
                !mStatusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            // refreshPlaybackUi restarts the one-second progress polling while the service plays.
            refreshPlaybackUi();
            setPlayPauseVisible(true);
            startTitleBlink();
            break;

          case Paused:
            setPlayPauseVisible(false);
            // While paused, the current time blinks until a later state calls startTitleBlink.
            blinkCurrentTime();
            break;

          default:
            break;
        }

        // After every state change, the rows are redrawn so each one shows the new playing, paused
        // or stopped marker.
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
        if (mSeekBar != null) {
          // A missing extra moves the seek bar and the time to 0.
          int seekPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
          mSeekBar.setProgress(seekPosition);
          setCurrentTimeText(formatTime(seekPosition));
        }
      } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track string; while the service is stopped, any other text is
        // blanked unless the title already reads no_track, which matches the Stopped case above.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else if (mAudioService != null &&
            mAudioService.getPlayerState() == AudioService.PlaybackState.Stopped &&
            mStatusText != null &&
            !mStatusText.equals(getString(R.string.no_track))) {
          nowPlaying = "";
        }

        setTrackTitle(nowPlaying);
      } else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
        // An error message takes the title's place; without one, the broadcast changes nothing.
        String error = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  /**
   * Background pass over the playlist that reconciles each loaded cache entry with the files on
   * disk and with the service's playback state, returning whether anything changed. It reads the
   * activity's fields from the worker thread, so the activity field must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio239897 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean somethingChanged = false;
      if (activity.mPlaylist != null && activity.mAudioCacheService != null) {
        // With caching off, checkFileExists is false, so every saved or downloaded entry is
        // treated as having no file.
        boolean checkFileExists = CacheSettings.isEnabled();
        boolean loadNextToCache = CacheSettings.isAutoDownloadEnabled();

        if (activity.mAudioService != null) {
          boolean isPlaylistActive = activity.mPlaylist.isSamePlaylist(activity.mAudioService.getPlaylist());
          // With another playlist in the service, nowPlaying is AudioItem.empty(), and the
          // playing-state updates below are skipped because isPlaylistActive is false.
          AudioItem nowPlaying = isPlaylistActive ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
          int count = activity.mPlaylist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.mPlaylist.getItem(i);
            if (item == null) {
              continue;
            }
            String tag = item.source;
            boolean isNowPlaying = item.isSameItem(nowPlaying);

            if (activity.mAudioCacheService.isLoaded(tag)) {
              CacheItem cacheItem = activity.mAudioCacheService.getItem(tag);
              // A saved entry whose file is gone loses its saved flag; a downloaded but unsaved
              // entry becomes saved when its file exists, and is reset to READY otherwise.
              if (cacheItem.saved) {
                boolean fileCached = checkFileExists && activity.isCachedFilePresent(tag);
                if (!fileCached) {
                  activity.mAudioCacheService.setSaved(tag, false);
                  somethingChanged = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean fileCached = checkFileExists && activity.isCachedFilePresent(tag);
                if (fileCached) {
                  activity.mAudioCacheService.setSaved(tag, true);
                } else {
                  activity.mAudioCacheService.setStatus(tag, CacheItem.CacheState.READY);
                }
                somethingChanged = true;
              }
              CacheItem.CacheState state = cacheItem.state;

              // With auto-download on, a queued entry whose track is downloadable and not a live
              // stream is downloaded.
              if (loadNextToCache && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.mAudioCacheService.download(item.source);
                }
              } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                // A PLAYING or STREAMING mark left on any track other than the current one of the
                // active playlist is reset to STOPPED.
                if (!isPlaylistActive || !isNowPlaying) {
                  activity.mAudioCacheService.setStatus(tag, CacheItem.CacheState.STOPPED);
                  somethingChanged = true;
                }
              }
            }

            // The current track mirrors the service: STREAMING or PLAYING while playing, PAUSED
            // while paused, and no change in any other state.
            if (isPlaylistActive && isNowPlaying) {
              if (activity.mAudioService.isPlaying()) {
                if (activity.mAudioService.isStreaming()) {
                  activity.mAudioCacheService.setStatus(tag, CacheItem.CacheState.STREAMING);
                } else {
                  activity.mAudioCacheService.setStatus(tag, CacheItem.CacheState.PLAYING);
                }
                // During playback, this sets the change flag on every pass, so the rows are
                // redrawn each time the task runs.
                somethingChanged = true;
              } else if (activity.mAudioService.isPaused()) {
                activity.mAudioCacheService.setStatus(tag, CacheItem.CacheState.PAUSED);
                somethingChanged = true;
              }
            }
          }
        } else {
          // Without the audio service, only the files are reconciled; each continue below skips
          // entries that need no change, so they do not set the flag.
          int count = activity.mPlaylist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.mPlaylist.getItem(i);
            if (item == null) {
              continue;
            }
            String tag = item.source;
            if (activity.mAudioCacheService.isLoaded(tag)) {
              CacheItem cacheItem = activity.mAudioCacheService.getItem(tag);
              if (cacheItem.saved) {
                boolean fileCached = checkFileExists && activity.isCachedFilePresent(tag);
                if (!fileCached) {
                  activity.mAudioCacheService.setSaved(tag, false);
                } else {
                  continue;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean fileCached = checkFileExists && activity.isCachedFilePresent(tag);
                if (fileCached) {
                  activity.mAudioCacheService.setSaved(tag, true);
                } else {
                  activity.mAudioCacheService.setStatus(tag, CacheItem.CacheState.READY);
                }
              } else {
                continue;
              }
              somethingChanged = true;
            }
          }
        }
      }

      // The result is boxed because the task is a raw AsyncTask whose result type is Object.
      return new Boolean(somethingChanged);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean somethingChanged = (Boolean) result;
      // Nothing is redrawn if the task was cancelled or the recycler view is gone.
      if (!isCancelled() && somethingChanged && activity.mRecyclerView != null) {
        RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * Sets up the controls and list, restores saved fields, reads the autoplay extra, then obtains
   * the playlist: an expandable one is requested from the manager, whose reply arrives once
   * onStart has registered the receiver, and a fixed one is built at once from resource arrays.
   */
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);

    mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio239897_activity_title);

    // The controls are inflated into the stub; applyToolbarColor and applyColors later look them
    // up by R.id.music_controls.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID keeps the inflated root's own id. applyToolbarColor looks the controls up
      // as a LinearLayout with R.id.music_controls.
      viewStub.setInflatedId(View.NO_ID);
      View inflatedView = viewStub.inflate();
      // The stub is hidden if inflating yields no view.
      if (inflatedView == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // The buttons are cached here so setPlayPauseVisible can toggle them without further lookups.
    if (mPlayButton == null) {
      mPlayButton = (ImageButton) findViewById(R.id.play);
    }
    if (mPlayButton != null) {
      mPlayButton.setOnClickListener(this);
    }
    if (mPauseButton == null) {
      mPauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (mPauseButton != null) {
      mPauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setOnClickListener(this);
    }
    ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setOnClickListener(this);
    }

    mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The list's size does not depend on its contents, which lets RecyclerView skip some layout
    // passes when items change.
    mRecyclerView.setHasFixedSize(true);

    mLayoutManager = new LinearLayoutManager(this);
    mRecyclerView.setLayoutManager(mLayoutManager);

    boolean trackInfoDialogWasShowing = false;

    if (state != null) {
      trackInfoDialogWasShowing = state.getBoolean(STATE_SHOWING_TRACK_INFO);
      mShowingTrackInfo = trackInfoDialogWasShowing;
      mLastBad7Html = state.getString(STATE_LAST_BAD7_HTML);
      mTrackInfoAudioItem = (AudioItem) state.getParcelable(STATE_GETTING_TRACK_INFO);
      // A pending fetch also counts as the info dialog showing, which decides the load age below.
      trackInfoDialogWasShowing |= (mTrackInfoAudioItem != null);
      mTrackInfoTitle = state.getString(STATE_TRACK_INFO_TITLE);
      mTrackInfoAlbum = state.getString(STATE_TRACK_INFO_ALBUM);
      mTrackInfoArtist = state.getString(STATE_TRACK_INFO_ARTIST);
      mTrackInfoYear = state.getString(STATE_TRACK_INFO_YEAR);
      mTrackInfoShoutcast = state.getString(STATE_TRACK_INFO_SHOUTCAST);
      mTrackInfoDescription = state.getString(STATE_TRACK_INFO_DESCRIPTION);
      mTrackInfoScrollY = state.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
      mStatusText = state.getString(STATE_STATUS_TEXT);
      // setTrackTitle shows the restored text and stores it in mStatusText again.
      if (mStatusText != null) {
        setTrackTitle(mStatusText);
      }
      mStartProgressWhenReady = state.getBoolean(STATE_START_PROGRESS_WHEN_READY);
      mNeedRefreshAction = state.getBoolean(STATE_NEED_REFRESH_ACTION);
      mPlaylistExpandable = state.getBoolean(STATE_PLAYLIST_EXPANDABLE);
      // These literal keys must match the ones written in onSaveInstanceState.
      mPendingPermissionAction = state.getInt("PendingPermissionType", -1);
      mPendingPermissionTrack = state.getInt("PendingPermissionTrack", -1);
    }

    Intent intent = getIntent();
    if (intent != null) {
      // Absent extra gives -1, meaning no track is started automatically.
      mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    mStartPlaybackOnConnect = false;

    // If the manager is already loading or expanding, no new request is sent; its result arrives
    // through PlaylistManagerReceiver.
    if (!Audio239897_PlaylistManager.isLoadingOrExpanding(this)) {
      mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio239897_track_types,
              R.array.Audio239897_track_files);
      if (mPlaylistExpandable) {
        mNeedRefreshAction = true;
        // 86400000 ms is 24 hours; while the info dialog was showing or a fetch was pending, 0 is
        // passed instead.
        loadPlaylistFile(!mShowingTrackInfo && !trackInfoDialogWasShowing ? 86400000L : 0L);
      } else {
        // A fixed playlist is built from the four resource arrays, with a fixed id that
        // isSamePlaylist can match against the service's playlist.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio239897/playlist_351664_214224_239897";

        builder = builder.addTracks(this, R.array.Audio239897_track_files,
              R.array.Audio239897_track_titles, R.array.Audio239897_track_descriptions,
              R.array.Audio239897_track_types);

        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        mPlaylist = builder.build();

        // mAudioService is still null here, since binding starts in onStart, so
        // refreshPlaylistView only sets the adapter and scroll position.
        refreshPlaylistView();
      }
    } else {
      // Only on first creation is the expandable flag recomputed; a restored state keeps the saved
      // flags.
      if (state == null) {
        mNeedRefreshAction = mPlaylistExpandable =
                Playlist.isExpandable(this, R.array.Audio239897_track_types,
                        R.array.Audio239897_track_files);
      }

      // If the menu does not exist yet, showRefreshSpinner records the request for
      // onCreateOptionsMenu.
      if (Audio239897_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      mDisplayRotation = display.getRotation();
    }

    // -1 selects the toolbar theme's default colors.
    applyThemeColors(-1);
  }

  /**
   * -1 takes the accent from the toolbar theme's active color and any other value becomes the
   * accent. The inactive color comes from the theme relative to the accent, or equals the accent
   * when no toolbar theme is set. Playback buttons, title and times get the accent, and the
   * shuffle and repeat indicators get the inactive color.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      // Use the default colors of the toolbar theme.
      int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      // A theme id of 0 means the attribute is not set, and the accent keeps its previous value.
      if (toolbarTheme != 0) {
        mAccentColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme));
      }
    } else {
      mAccentColor = color;
    }

    mInactiveColor = mAccentColor;
    int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      mInactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme),
          mAccentColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(mAccentColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(mAccentColor);
    }

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
    }

    // The indicators start inactive; updateShuffleIcon and updateRepeatIcon switch them to the
    // accent when a mode is on.
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(mAccentColor);
    }
  }

  /**
   * A background color of -1 leaves the controls unchanged; the text color is passed on, so -1
   * there also selects the theme defaults.
   */
  @Override
  protected final void applyColors(int backgroundColor, int textColor) {
    if (backgroundColor != -1) {
      mControlsBackgroundColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(mControlsBackgroundColor);
      }
    }

    applyThemeColors(textColor);
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventCategory() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Binds the audio service if it is neither bound nor pending, registers the four local receivers
   * that are not yet registered, starts and binds the cache service, then refreshes the controls
   * from whatever service state is already known.
   */
  @Override
  protected void onStart() {
    super.onStart();
    mPlayerType = PodcastPreferences.getPlayerType(this);
    // mBindRequested stays true until onStop, so a second onStart before the connection arrives
    // does not bind again.
    if (!mServiceBound && !mBindRequested) {
      mBindRequested = true;
      Intent serviceIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START",
              null, this, AudioService.class);
      serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

      bindService(serviceIntent, mAudioConnection, Context.BIND_AUTO_CREATE);
    }
    if (mAudioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
      filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
      filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
      filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      mAudioServiceReceiver = new AudioServiceReceiver();
      if (mAudioServiceReceiver != null) {
        mLocalBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
      }
    }

    if (mRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      mRingtoneReceiver = new SetRingtoneReceiver();
      if (mRingtoneReceiver != null) {
        mLocalBroadcastManager.registerReceiver(mRingtoneReceiver, filter);
      }
    }

    if (mPlaylistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.dalvitix.dev18.hebrewaudiobible.Audio239897.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239897.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239897.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      mPlaylistReceiver = new PlaylistManagerReceiver();
      if (mPlaylistReceiver != null) {
        mLocalBroadcastManager.registerReceiver(mPlaylistReceiver, filter);
      }
    }

    // The cache service is started so that downloads outlive this screen, and bound to take its
    // requests; its broadcasts refresh the rows, which show each track's cache state.
    if (!mCacheServiceBound) {
      Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
      startService(cacheIntent);
      mCacheServiceBound = bindService(cacheIntent, mCacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (mCacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
      filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      mCacheReceiver = new AudioCacheServiceReceiver();
      mLocalBroadcastManager.registerReceiver(mCacheReceiver, filter);
    }

    // Usually mAudioService is still null here, which shows the inactive controls;
    // onServiceConnected refreshes them again.
    refreshPlaybackUi();
  }

  /**
   * Only expandable playlists react: a manager status of EXPANDED requests a new expansion, SAVED
   * reloads the file with a one-day age limit, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (mPlaylistExpandable) {
      AdManager.refresh();
      PlaylistStatus expanding = Audio239897_PlaylistManager.getStatus(this);
      if (expanding == PlaylistStatus.EXPANDED) {
        requestPlaylistExpand();
      } else if (expanding == PlaylistStatus.SAVED) {
        loadPlaylistFile(86400000L);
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
    // Persists the list's scroll position, player state and current track in this activity's
    // preferences.
    savePlayerState();
    mRetainingConfig = false;
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  /**
   * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the sync
   * task, unbinds both services and unregisters all four receivers; the nulled fields let the next
   * onStart set everything up again.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (mPlaylistExpandable) {
      if (!Audio239897_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylistFile();
      }
    }

    if (mCacheSyncTask != null) {
      mCacheSyncTask.cancel(true);
      mCacheSyncTask = null;
    }

    // The service is unbound even when only the request is pending, and both flags reset so
    // onStart binds anew.
    if (mServiceBound || mBindRequested) {
      unbindService(mAudioConnection);
      mServiceBound = false;
      mBindRequested = false;
    }

    if (mAudioServiceReceiver != null) {
      mLocalBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
      mAudioServiceReceiver = null;
    }

    if (mRingtoneReceiver != null) {
      mLocalBroadcastManager.unregisterReceiver(mRingtoneReceiver);
      mRingtoneReceiver = null;
    }

    if (mPlaylistReceiver != null) {
      mLocalBroadcastManager.unregisterReceiver(mPlaylistReceiver);
      mPlaylistReceiver = null;
    }

    if (mCacheServiceBound) {
      unbindService(mCacheConnection);
      mCacheServiceBound = false;
    }

    if (mCacheReceiver != null) {
      mLocalBroadcastManager.unregisterReceiver(mCacheReceiver);
      mCacheReceiver = null;
    }

    // The cached views are dropped; setTrackTitle and refreshPlaybackUi look them up again.
    mTrackTitleView = null;
    mSeekBar = null;

    // Collapses the spinner and clears any pending spinner request.
    hideRefreshSpinner();
  }

  @Override
  protected void onDestroy() {
    // Cancels a running fetch so its result is not applied after destruction, then drops the
    // service reference and stops the blink timer.
    if (mTrackInfoTask != null) {
      mTrackInfoTask.cancel(true);
      mTrackInfoTask = null;
    }
    mTrackInfoAudioItem = null;

    mAudioService = null;

    if (mBlinkTimer != null) mBlinkTimer.stop();
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    mRetainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys that onCreate reads back; the fetch item is stored only while a fetch is
   * pending.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (mTrackInfoAudioItem != null) {
      outState.putParcelable(STATE_GETTING_TRACK_INFO, mTrackInfoAudioItem);
    }
    outState.putString(STATE_LAST_BAD7_HTML, mLastBad7Html);

    outState.putBoolean(STATE_SHOWING_TRACK_INFO, mShowingTrackInfo);

    if (mShowingTrackInfo && mTrackInfoView != null) {
      View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is not written and onCreate falls back to 0.
        mTrackInfoScrollY = scrollView.getScrollY();
        outState.putInt(STATE_TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
      }
    }

    outState.putString(STATE_TRACK_INFO_TITLE, mTrackInfoTitle);
    outState.putString(STATE_TRACK_INFO_ALBUM, mTrackInfoAlbum);
    outState.putString(STATE_TRACK_INFO_ARTIST, mTrackInfoArtist);
    outState.putString(STATE_TRACK_INFO_YEAR, mTrackInfoYear);
    outState.putString(STATE_TRACK_INFO_SHOUTCAST, mTrackInfoShoutcast);
    outState.putString(STATE_TRACK_INFO_DESCRIPTION, mTrackInfoDescription);

    outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, mStartProgressWhenReady);
    outState.putBoolean(STATE_NEED_REFRESH_ACTION, mNeedRefreshAction);
    outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, mPlaylistExpandable);
    outState.putString(STATE_STATUS_TEXT, mStatusText);
    outState.putInt("PendingPermissionType", mPendingPermissionAction);
    outState.putInt("PendingPermissionTrack", mPendingPermissionTrack);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Gives the manager a playlist built here without adding tracks, carrying the id and stored
   * modes, plus the ids of the four resource arrays; the manager expands it, saves it to
   * PLAYLIST_FILENAME and answers with EXPANDED or ERROR.
   */
  private void requestPlaylistExpand() {
    Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239897.PlaylistManager.action.EXPAND",
            null /* uri */, getApplicationContext(), Audio239897_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.id = "Audio239897/playlist_351664_214224_239897";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClass = getClass().getName();

    // The playlist is handed over through a static setter before the service starts, since the
    // intent carries only resource ids and the file name.
    Audio239897_PlaylistManager.setPlaylist(builder.build());

    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio239897_track_files);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio239897_track_titles);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio239897_track_descriptions);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio239897_track_types);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
    showRefreshSpinner();
  }

  /**
   * Creates the adapter on the first call and swaps its playlist afterwards, restores the saved
   * scroll position, then, when both the playlist and the service are present, starts any pending
   * track under the same rule as the connection callback.
   */
  private void refreshPlaylistView() {
    if (mRecyclerView == null) {
      return;
    }
    if (mRecyclerView.getAdapter() == null) {
      mRecyclerView.setAdapter(new PlaylistAdapter(
              this, this, this, mPlaylist, R.layout.audio_list_row_audio239897
      ));
    } else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) mRecyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(mPlaylist);
      }
    }

    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      // listIndex is written by savePlayerState; without it, the list scrolls to the top.
      int listIndex = preferences.getInt("listIndex", 0);
      if (mLayoutManager != null) {
        mLayoutManager.scrollToPosition(listIndex);
      }
    }

    if (mPlaylist == null || mAudioService == null) {
      return;
    }

    if (mAutoPlayTrack >= 0) {
      boolean isSamePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
      // For example, with the service stopped and mAutoPlayTrack 2, e(2) starts track 2; with the
      // service paused on this same playlist, nothing starts.
      if (mAudioService.isStopped() || (mAudioService.isPaused() && !isSamePlaylist)) {
        e(mAutoPlayTrack);
      }
      // Cleared whether or not the track started, so it is used at most once.
      mAutoPlayTrack = -1;
    } else if (mStartPlaybackOnConnect) {
      boolean isSamePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
      if (mAudioService.isStopped() || (mAudioService.isPaused() && !isSamePlaylist)) {
        e(0);
      }
    } else {
      return;
    }
    mStartPlaybackOnConnect = false;
  }

  @Override
  public final void onTrackSelected(int index) {
    // Negative indexes from the adapter are ignored.
    if (index < 0) {
      return;
    }

    e(index);

    getEventCategory();
    getString(R.string.Audio239897_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio239897");
  }

  /**
   * Starts the track at index: marks it current in mPlaylist, looks the item up through the
   * adapter, hands the playlist to the service with position 0 and resume off, and sends the play
   * action with the index. Returns early when the adapter has no such item or the service is not
   * connected.
   */
  private void e(int index) {
    if (mPlaylist != null) {
      // The current index is set before the checks below, so the list marks the track even when
      // nothing plays.
      mPlaylist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (item == null || mAudioService == null) {
      return;
    }

    mAudioService.setPlaylist(mPlaylist);
    mAudioService.startPosition = 0;
    mAudioService.setResumePlayback(false);

    Intent serviceIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
    serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
    startService(serviceIntent);

    // Dropping the cached title view lets refreshPlaybackUi replace the title with the service's
    // now-playing text.
    mTrackTitleView = null;

    if (!mServiceBound) {
      mBindRequested = true;
      bindService(serviceIntent, mAudioConnection, Context.BIND_AUTO_CREATE);
    } else {
      refreshPlaybackUi();
    }
  }

  /**
   * A named preferences file, so the modes persist apart from the per-activity preferences used by
   * savePlayerState.
   */
  private SharedPreferences getActivityPreferences() {
    return getSharedPreferences(PREFS_ACTIVITY_NAME, MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service, the playlist, the icon and the preferences; a toast appears
   * only for a non-empty message, so menu choices, which pass null, stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (mAudioService != null) {
      mAudioService.setRepeatMode(mode);
    }

    if (mPlaylist != null) {
      mPlaylist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    SharedPreferences settings = getActivityPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(PREFS_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Turning shuffle on shuffles mPlaylist; the service's playlist gets the new mode and is
   * shuffled separately only when hasSameItems reports that it differs from mPlaylist, or when
   * mPlaylist is null.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    if (mPlaylist != null) {
      mPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        mPlaylist.shuffle();
      }
    }

    Playlist servicePlaylist = mAudioService != null ? mAudioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE &&
              (mPlaylist != null ? !servicePlaylist.hasSameItems(mPlaylist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIcon(mode);

    SharedPreferences settings = getActivityPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(PREFS_PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * valueOf never returns null, so the fallbacks below run only when getActivityPreferences
   * returns null; a stored name that is not a constant makes valueOf throw. No stored name gives
   * OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences settings = getActivityPreferences();
    if (settings != null) {
      repeatMode = Playlist.RepeatMode.valueOf(
          settings.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (mPlaylist != null) {
        repeatMode = mPlaylist.repeatMode;
      } else if (mAudioService != null) {
        repeatMode = mAudioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Same pattern as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences settings = getActivityPreferences();
    if (settings != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PREFS_PLAYLIST_MODE,
          Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (mPlaylist != null) {
        shuffleMode = mPlaylist.shuffleMode;
      } else if (mAudioService != null) {
        shuffleMode = mAudioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Records the first fully visible row (0 when none is fully visible) and, with a playlist, its
   * player state name and current index, in this activity's own preferences.
   */
  private void savePlayerState() {
    if (mLayoutManager == null) {
      return;
    }

    int firstVisibleItem = mLayoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstVisibleItem == RecyclerView.NO_POSITION) {
      firstVisibleItem = 0;
    }

    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstVisibleItem);
        if (mPlaylist != null) {
          editor.putString("playerState", mPlaylist.playerState.name());
          editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * Shows share as an action or removes it, keeps the refresh item only for expandable playlists,
   * and replays a spinner request made before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (mShowShareAction) {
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

    if (mNeedRefreshAction) {
      mRefreshMenuItem = menu.findItem(R.id.refresh);
      // Now that mRefreshMenuItem is set, showRefreshSpinner expands it and clears the pending
      // flag.
      if (mStartProgressWhenReady) {
        showRefreshSpinner();
      }
    } else {
      mRefreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The base class adds its common items, and its result decides whether the menu is shown.
    return super.addCommonMenuItems(inflater, menu);
  }

  /**
   * Checks the radio items that match the stored modes: ONE_TRACK checks single, ALL_TRACKS checks
   * all, and any other repeat mode checks off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int radioButtonId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem modeItem = subMenu.findItem(radioButtonId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int radioButtonId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            radioButtonId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            radioButtonId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem modeItem = subMenu.findItem(radioButtonId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // This item always answers with the no-current-track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // The scroll position is saved before the expand replaces the list contents.
        savePlayerState();
        requestPlaylistExpand();
        getEventCategory();
        getString(R.string.Audio239897_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio239897");
        Analytics.logEvent("Audio", "Refresh", null);
        handled = true;
        break;

      // The shuffle items leave handled false, so the result comes from the superclass.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.repeat_mode_off:
        // Repeat choices are applied and reported as handled only while a playlist exists.
        if (mPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (mPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (mPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.stop:
        if (mAudioService != null) {
          Intent serviceIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
          startService(serviceIntent);
        }
        handled = true;
        break;

      case R.id.share:
        // With a service track, the text is "listening to" plus the title, followed by the item's
        // address when it is a URL; without one, it comes from the playlist's current item. If it
        // is still empty, the formatter title for mSelectedIndex is used.
        String message = "";
        if (mAudioService != null && mAudioService.hasTrack()) {
          String title = mAudioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = mAudioService.getCurrentItem();
          if (audioItem != null && audioItem.isUrl()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += audioItem.source;
          }
        } else {
          if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
            message = buildShareText(mPlaylist.getCurrentItem());
          }
        }
        if (message.length() == 0) {
          message = getString(R.string.listening_to,
                  NowPlayingFormatter.getTitle(this, mSelectedIndex));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(shareIntent);
        handled = true;
        break;

      default:
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * True only when the service is connected and holds the same playlist as this activity.
   */
  private boolean isPlaylistActive() {
    return mAudioService != null && mPlaylist != null &&
        mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
  }

  /**
   * Each entry's item id is the track index and its group id the action, so onContextItemSelected
   * can act on the right track; for example, "download" for track 5 is added with group 12 and id
   * 5.
   */
  @Override
  public final void populateContextMenu(ContextMenu menu, int itemIndex) {
    if (mPlaylist == null || !mPlaylist.isValidIndex(itemIndex)) {
      return;
    }

    AudioItem item = mPlaylist.getItem(itemIndex);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(MENU_GROUP_TRACK_INFO,
          itemIndex, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry appears only on devices that isPhoneDevice reports as phones.
    if (mRingtoneEnabled && isPhoneDevice()) {
      menu.add(MENU_GROUP_SET_AS_RINGTONE, itemIndex, 0,
          R.string.audio_context_menu_ringtone);
    }
    if (mNotificationEnabled) {
      menu.add(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, itemIndex, 0,
          R.string.audio_context_menu_notification_sound);
    }
    if (mAlarmEnabled) {
      menu.add(MENU_GROUP_SET_AS_ALARM_SOUND, itemIndex, 0,
          R.string.audio_context_menu_alarm_sound);
    }
    if (mShareEnabled) {
      menu.add(MENU_GROUP_TRACK_SHARE, itemIndex, 0,
          R.string.audio_context_menu_share);
    }

    // Remote files are downloaded to the audio cache (and then played, or only downloaded),
    // cancelled while queued or downloading and deleted from it once there.
    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
      // Without a bound cache service, CacheItem.empty() decides which cache entries appear.
      CacheItem cacheItem = mAudioCacheService != null ? mAudioCacheService.getItem(item.source) : CacheItem.empty();
      if (cacheItem.saved) {
        menu.add(MENU_GROUP_CACHE_ITEM_REMOVE, itemIndex, 0,
            R.string.audio_context_menu_delete_download);
      } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
        menu.add(MENU_GROUP_CACHE_ITEM_CANCEL, itemIndex, 0,
            R.string.audio_context_menu_cancel_download);
      } else {
        menu.add(MENU_GROUP_CACHE_ITEM_START, itemIndex, 0,
            R.string.audio_context_menu_download_and_play);
        menu.add(MENU_GROUP_CACHE_ITEM_DOWNLOAD, itemIndex, 0,
            R.string.audio_context_menu_download);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track index given in populateContextMenu; -1 goes to the superclass.
    final int itemIndex = item.getItemId();
    if (itemIndex == -1) {
      return super.onContextItemSelected(item);
    }

    Intent intent;
    switch (item.getGroupId()) {
      // Setting a sound takes up to three steps: the write-settings screen if needed (continued in
      // onActivityResult), then the storage permission, then setAsSound.
      case MENU_GROUP_SET_AS_RINGTONE:
        if (mRingtoneEnabled) {
          if (!canWriteSettings()) {
            ensureSettingsPermission(PERMISSION_REQUEST_SET_AS_RINGTONE, itemIndex);
            break;
          }
          ensureStoragePermission(PERMISSION_REQUEST_SET_AS_RINGTONE, itemIndex);
        }
        break;

      case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
        if (mNotificationEnabled) {
          if (!canWriteSettings()) {
            ensureSettingsPermission(PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND, itemIndex);
            break;
          }
          ensureStoragePermission(PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND, itemIndex);
        }
        break;

      case MENU_GROUP_SET_AS_ALARM_SOUND:
        if (mAlarmEnabled) {
          if (!canWriteSettings()) {
            ensureSettingsPermission(PERMISSION_REQUEST_SET_AS_ALARM_SOUND, itemIndex);
            break;
          }
          ensureStoragePermission(PERMISSION_REQUEST_SET_AS_ALARM_SOUND, itemIndex);
        }
        break;

      case MENU_GROUP_TRACK_INFO:
        if (mPlaylist != null) {
          AudioItem trackInfoItem = mPlaylist.getItem(itemIndex);
          if (trackInfoItem != null) {
            trackInfoItem.type.isLiveStream();
            mTrackInfoAudioItem = trackInfoItem;
            // showDialog leads to onPrepareDialog, which starts the fetch for mTrackInfoAudioItem.
            showDialog(DIALOG_TRACK_INFO_PROGRESS);
          }
        }
        break;

      case MENU_GROUP_TRACK_SHARE:
        if (mShareEnabled) {
          intent = null;
          if (mPlaylist != null) {
            AudioItem audioItem = mPlaylist.getItem(itemIndex);
            if (audioItem != null) {
              String message = buildShareText(audioItem);
              // An empty share text falls back to the formatter title.
              if (message.length() == 0) {
                message = getString(R.string.listening_to,
                        NowPlayingFormatter.getTitle(this, mSelectedIndex));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, message);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;

      // Downloads the track and plays it once the download completes, through a PendingIntent that
      // targets AudioService. Each PendingIntent gets a fresh request code from
      // RequestCodes.next(). PendingIntents that differ only in extras are otherwise treated as
      // the same one, and without FLAG_UPDATE_CURRENT an existing one would be reused with its
      // old extras. Both are immutable, as Android 12 and later require a mutability flag.
      case MENU_GROUP_CACHE_ITEM_START:
        if (mPlaylist != null) {
          AudioItem audioItem = mPlaylist.getItem(itemIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Two request codes are drawn: this one for the play PendingIntent and another for the
            // load PendingIntent below.
            int downloadId = RequestCodes.next();
            // FLAG_IMMUTABLE exists from API level 23, Build.VERSION_CODES.M, so below that level
            // the flags are 0.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

            Playlist playlist = mPlaylist;
            String title = audioItem.title;

            Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                    null /* uri */, this, AudioService.class);
            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", itemIndex);
            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

            if (playlist != null) {
              playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", playlist.id);
            }

            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                Audio239897_PlaylistManager.getActionPrefix());

            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
            }

            // A PendingIntent for the manager's load intent on PLAYLIST_FILENAME is placed in the
            // play intent.
            Intent loadIntent = Audio239897_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));

            PendingIntent pendingIntent = PendingIntent.getService(this, downloadId,
                playIntent, flags);
            if (pendingIntent != null) {
              // A bound cache service takes the request directly; otherwise a DOWNLOAD intent with
              // the autoplay extras starts the service.
              if (mAudioCacheService != null) {
                mAudioCacheService.enqueueDownload(audioItem.source, false, true, pendingIntent);
              } else {
                Intent serviceIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                        null /* uri */, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
                        pendingIntent);
                startService(serviceIntent);
              }

              getEventCategory();
              getString(R.string.Audio239897_activity_title);
              Analytics.logEvent("Audio", "Play", "Audio239897");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case MENU_GROUP_CACHE_ITEM_DOWNLOAD:
        if (mPlaylist != null) {
          AudioItem audioItem = mPlaylist.getItem(itemIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Same direct-or-intent choice as above, without autoplay.
            if (mAudioCacheService != null) {
              mAudioCacheService.download(audioItem.source);
            } else {
              Intent serviceIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                      null /* uri */, getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
              serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
              startService(serviceIntent);
            }
          }
        }
        break;

      case MENU_GROUP_CACHE_ITEM_CANCEL:
        // Cancelling works only while the cache service is bound.
        if (mPlaylist != null && mAudioCacheService != null) {
          AudioItem audioItem = mPlaylist.getItem(itemIndex);
          if (audioItem != null) {
            mAudioCacheService.cancelDownload(audioItem.source);
          }
        }
        break;

      case MENU_GROUP_PLAY:
        // Both play groups start the track through e, the same path as tapping a row.
        e(itemIndex);
        getEventCategory();
        getString(R.string.Audio239897_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239897");
        break;

      case MENU_GROUP_PLAY_CACHED:
        e(itemIndex);
        getEventCategory();
        getString(R.string.Audio239897_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239897");
        break;

      case MENU_GROUP_PAUSE:
      {
        // Pauses only when the item is the current track of the playlist the service holds.
        if (mAudioService == null || mPlaylist == null) {
          break;
        }
        boolean mustPlayFirst = mPlaylist.isSamePlaylist(mAudioService.getPlaylist())
            && mPlaylist.isCurrentIndex(itemIndex);
        if (mustPlayFirst) {
          mAudioService.startPosition = 0;
          mAudioService.setResumePlayback(false);
          intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
          startService(intent);
        }
      }
      break;

      case MENU_GROUP_STOP:
      {
        if (mAudioService == null || mPlaylist == null) {
          break;
        }
        boolean mustPlayFirst = mPlaylist.isSamePlaylist(mAudioService.getPlaylist())
            && mPlaylist.isCurrentIndex(itemIndex);
        if (mustPlayFirst) {
          mAudioService.startPosition = 0;
          mAudioService.setResumePlayback(false);
          intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
          startService(intent);
        }
      }
      break;

      // Rewinds: the current track of the active playlist seeks to 0 and its cached position
      // resets; any other track only has its cached position reset. The rows are redrawn if either
      // happened.
      case MENU_GROUP_CACHE_ITEM_STOP:
      {
        boolean something = false;
        if (mAudioService != null && mPlaylist != null) {
          boolean mustPlayFirst = mPlaylist.isSamePlaylist(mAudioService.getPlaylist())
              && mPlaylist.isCurrentIndex(itemIndex);
          if (mustPlayFirst) {
            mAudioService.startPosition = 0;
            mAudioService.setResumePlayback(false);
            mAudioService.seekTo(0);
            if (mAudioCacheService != null) {
              mAudioCacheService.setPlaybackPosition(mPlaylist.getSource(itemIndex), 0);
            }
            something = true;
          } else if (mAudioCacheService != null) {
            mAudioCacheService.setPlaybackPosition(mPlaylist.getSource(itemIndex), 0);
            something = true;
          }
        }

        if (something) {
          RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;

      case MENU_GROUP_CACHE_ITEM_REMOVE:
        if (mPlaylist != null) {
          AudioItem audioItem = mPlaylist.getItem(itemIndex);
          if (audioItem != null) {
            if (mAudioCacheService != null) {
              mAudioCacheService.deleteDownload(audioItem.source);
            } else {
              Intent serviceIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
                      null /* uri */, getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
              startService(serviceIntent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    // Every handled group reports true, even when a precondition stopped the action.
    return true;
  }

  /**
   * Records the action and track first. If the permission is missing, a rationale dialog or a
   * direct request follows, and the result arrives in onRequestPermissionsResult with the action
   * as request code; if it is already granted, the sound is set at once and the pending pair
   * cleared.
   */
  private void ensureStoragePermission(int action, int track) {
    mPendingPermissionAction = action;
    mPendingPermissionTrack = track;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // mPendingPermissionAction equals action here, so the result can be mapped
                    // back to the sound type.
                    ActivityCompat.requestPermissions(Audio239897.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mPendingPermissionAction);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    mPendingPermissionAction = -1;
                    mPendingPermissionTrack = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                mPendingPermissionAction = -1;
                mPendingPermissionTrack = -1;
              }
            });
        return;
      }
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          action);
      return;
    }

    switch (action) {
      case PERMISSION_REQUEST_SET_AS_RINGTONE:
        setAsSound(track, RingtoneManager.TYPE_RINGTONE);
        break;

      case PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND:
        setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case PERMISSION_REQUEST_SET_AS_ALARM_SOUND:
        setAsSound(track, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
    }

    mPendingPermissionAction = -1;
    mPendingPermissionTrack = -1;
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; dismissing the
   * dialog runs the cancel listener.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Only the first grant result is checked. The pending pair is cleared afterwards in every case,
   * including unrelated request codes, so a denial leaves nothing pending.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_REQUEST_SET_AS_RINGTONE:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(mPendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(mPendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case PERMISSION_REQUEST_SET_AS_ALARM_SOUND:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(mPendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    mPendingPermissionAction = -1;
    mPendingPermissionTrack = -1;
  }

  /**
   * OK opens the system write-settings screen for this package, and onActivityResult continues the
   * action; Cancel or dismissal clears the pending pair.
   */
  private void ensureSettingsPermission(int action, int track) {
    mPendingPermissionAction = action;
    mPendingPermissionTrack = track;
    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                mPendingPermissionAction = -1;
                mPendingPermissionTrack = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            mPendingPermissionAction = -1;
            mPendingPermissionTrack = -1;
          }
        });
  }

  /**
   * Below API 23 the check does not apply and writing settings counts as allowed.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
        Settings.System.canWrite(this) : true;
  }

  /**
   * Fills in the track info fields and shows the track info dialog.
   * @param audioItem The track to show.
   * @param metadata Shoutcast stream metadata
   */
  void showTrackInfo(final AudioItem audioItem,
                             final StreamMetadata metadata) {
    // The fetch state is cleared at once; the dialog work runs through the main-thread handler.
    mTrackInfoTask = null;
    mTrackInfoAudioItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_TRACK_INFO_PROGRESS);
          setTrackInfo(audioItem, metadata);
          mTrackInfoScrollY = 0;
          mShowingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          // The analytics label depends on whether the source differs from mLastBad7Html.
          if (isNewTrackInfo(audioItem.source)) {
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
  void resetTrackInfoViews() {
    mTrackInfoTitle = "";
    mTrackInfoArtist = "";
    mTrackInfoAlbum = "";
    mTrackInfoYear = "";
    mTrackInfoShoutcast = "";
    mTrackInfoDescription = "";
    mTrackInfoScrollY = 0;
  }

  /**
   * Ends the fetch and keeps the tags it found with its item, where the share text reads them.
   */
  void updateTrackInfoText() {
    if (mTrackInfoAudioItem != null) {
      mTrackInfoAudioItem.artist = mTrackInfoArtist;
      mTrackInfoAudioItem.album = mTrackInfoAlbum;
      mTrackInfoAudioItem.year = mTrackInfoYear;
    }
    mTrackInfoTask = null;
    mTrackInfoAudioItem = null;
  }

  /**
   * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
   * is refreshed this way each time it is prepared.
   */
  void prepareTrackInfoView() {
    // Does nothing unless the dialog is marked showing and its view has been inflated.
    if (!mShowingTrackInfo || mTrackInfoView == null) {
      return;
    }

    // The title section is always shown, falling back to the no-title text.
    TextView trackInfoTextView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
    if (trackInfoTextView != null) {
      if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
        trackInfoTextView.setText(mTrackInfoTitle);
      } else {
        trackInfoTextView.setText(getString(R.string.track_has_no_title));
      }
    }
    View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
    View artistDivider = mTrackInfoView.findViewById(R.id.artist_line);
    trackInfoTextView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
    // Artist, album, year, stream details and description follow one rule: a non-empty value shows
    // the heading, divider and text, and an empty one hides all three.
    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
      if (artistHeading != null) {
        artistHeading.setVisibility(View.VISIBLE);
      }
      if (artistDivider != null) {
        artistDivider.setVisibility(View.VISIBLE);
      }
      if (trackInfoTextView != null) {
        trackInfoTextView.setText(mTrackInfoArtist);
        trackInfoTextView.setVisibility(View.VISIBLE);
      }
    } else {
      if (artistHeading != null) {
        artistHeading.setVisibility(View.GONE);
      }
      if (artistDivider != null) {
        artistDivider.setVisibility(View.GONE);
      }
      if (trackInfoTextView != null) {
        trackInfoTextView.setVisibility(View.GONE);
      }
    }
    View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
    View albumDivider = mTrackInfoView.findViewById(R.id.album_line);
    trackInfoTextView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
      if (albumHeading != null) {
        albumHeading.setVisibility(View.VISIBLE);
      }
      if (albumDivider != null) {
        albumDivider.setVisibility(View.VISIBLE);
      }
      if (trackInfoTextView != null) {
        trackInfoTextView.setText(mTrackInfoAlbum);
        trackInfoTextView.setVisibility(View.VISIBLE);
      }
    } else {
      if (albumHeading != null) {
        albumHeading.setVisibility(View.GONE);
      }
      if (albumDivider != null) {
        albumDivider.setVisibility(View.GONE);
      }
      if (trackInfoTextView != null) {
        trackInfoTextView.setVisibility(View.GONE);
      }
    }
    View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
    View yearDivider = mTrackInfoView.findViewById(R.id.year_line);
    trackInfoTextView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
      if (yearHeading != null) {
        yearHeading.setVisibility(View.VISIBLE);
      }
      if (yearDivider != null) {
        yearDivider.setVisibility(View.VISIBLE);
      }
      if (trackInfoTextView != null) {
        trackInfoTextView.setText(mTrackInfoYear);
        trackInfoTextView.setVisibility(View.VISIBLE);
      }
    } else {
      if (yearHeading != null) {
        yearHeading.setVisibility(View.GONE);
      }
      if (yearDivider != null) {
        yearDivider.setVisibility(View.GONE);
      }
      if (trackInfoTextView != null) {
        trackInfoTextView.setVisibility(View.GONE);
      }
    }
    View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
    View shoutcastDivider = mTrackInfoView.findViewById(R.id.shoutcast_line);
    trackInfoTextView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
      if (shoutcastHeading != null) {
        shoutcastHeading.setVisibility(View.VISIBLE);
      }
      if (shoutcastDivider != null) {
        shoutcastDivider.setVisibility(View.VISIBLE);
      }
      if (trackInfoTextView != null) {
        trackInfoTextView.setText(mTrackInfoShoutcast);
        trackInfoTextView.setVisibility(View.VISIBLE);
      }
    } else {
      if (shoutcastHeading != null) {
        shoutcastHeading.setVisibility(View.GONE);
      }
      if (shoutcastDivider != null) {
        shoutcastDivider.setVisibility(View.GONE);
      }
      if (trackInfoTextView != null) {
        trackInfoTextView.setVisibility(View.GONE);
      }
    }
    View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
    View descriptionDivider = mTrackInfoView.findViewById(R.id.description_line);
    trackInfoTextView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
      if (descriptionHeading != null) {
        descriptionHeading.setVisibility(View.VISIBLE);
      }
      if (descriptionDivider != null) {
        descriptionDivider.setVisibility(View.VISIBLE);
      }
      if (trackInfoTextView != null) {
        trackInfoTextView.setText(mTrackInfoDescription);
        trackInfoTextView.setVisibility(View.VISIBLE);
        // Restore the saved scroll position once the layout is done.
        final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
        // The saved scroll offset is restored only when the description section has text.
        if (scrollView != null) {
          scrollView.post(new Runnable() {
            @Override
            public final void run() {
              scrollView.scrollTo(0, mTrackInfoScrollY);
            }
          });
        }
      }
    } else {
      if (descriptionHeading != null) {
        descriptionHeading.setVisibility(View.GONE);
      }
      if (descriptionDivider != null) {
        descriptionDivider.setVisibility(View.GONE);
      }
      if (trackInfoTextView != null) {
        trackInfoTextView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False for a null source; otherwise true unless the source equals mLastBad7Html. With
   * mLastBad7Html null, every non-null source counts as new.
   */
  private boolean isNewTrackInfo(String uri) {
    return uri != null && !uri.equals(mLastBad7Html);
  }

  /**
   * DIALOG_TRACK_INFO inflates a fresh view each time it is built, and OK or cancel clears
   * mShowingTrackInfo; cancelling DIALOG_TRACK_INFO_PROGRESS cancels the running fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    ProgressDialog progressDialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        mTrackInfoView = LayoutInflater.from(this).inflate(
            R.layout.audio_track_info, null /* root */);
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(mTrackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialogInterface, int which) {
                mShowingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialogInterface) {
                mShowingTrackInfo = false;
              }
            })
            .create();
        return dialog;

      case DIALOG_TRACK_INFO_PROGRESS:
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            // Without a task, cancelling just closes the dialog.
            if (mTrackInfoTask != null) {
              mTrackInfoTask.cancel(true);
              mTrackInfoTask = null;
              mTrackInfoAudioItem = null;
              removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
          }
        });
        return progressDialog;

      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Each showing of the progress dialog starts one fetch for mTrackInfoAudioItem, so the dialog
   * must be shown only after that field is set.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        prepareTrackInfoView();
        break;
      case DIALOG_TRACK_INFO_PROGRESS:
        // A null item means there is nothing to fetch for. The progress dialog is removed and an
        // error toast shown.
        final AudioItem audioItem = mTrackInfoAudioItem;
        if (audioItem == null) {
          if (handler != null) {
            handler.post(new UnableToGetInfoTask(this));
          }
          Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
          return;
        }

        // Live streams fetch stream metadata unless their source matches mLastBad7Html, in which
        // case the info shows at once with empty metadata.
        if (audioItem.type.isLiveStream()) {
          if (isNewTrackInfo(audioItem.source)) {
            mTrackInfoAudioItem = audioItem;
            MetadataFetchTask.ResultListener downloadListener =
                new MetadataResultListener(this, audioItem);
            MetadataFetchTask metadataTask = new MetadataFetchTask(downloadListener);
            mTrackInfoTask = metadataTask;
            metadataTask.execute(new String[]{audioItem.source});
          } else {
            showTrackInfo(audioItem, StreamMetadata.empty());
          }
        } else {
          // Other tracks read their tags from a bundled asset through a file descriptor, or from
          // their source path.
          mTrackInfoAudioItem = audioItem;
          MetadataCallback downloadListener =
              new TrackInfoCallback(this, audioItem);
          if (audioItem.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(downloadListener);
            mTrackInfoTask = assetTask;
            try {
              String assetPath = audioItem.source;
              // Asset paths are relative to the playlist's folder, for example folder "audio"
              // and uri "track1.mp3" give "audio/track1.mp3". Without a loaded playlist there is
              // no folder.
              String basePath = mPlaylist != null ? mPlaylist.folder : null;
              if (basePath != null && !"".equals(basePath)) {
                assetPath = basePath + "/" + assetPath;
              }
              // openFd throws when the asset cannot be opened; the catch clears the fetch state,
              // removes the progress dialog and shows a toast.
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            } catch (IOException e) {
              e.printStackTrace();
              mTrackInfoTask = null;
              mTrackInfoAudioItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    Toast.makeText(Audio239897.this,
                        Audio239897.this.getString(R.string.unable_to_read_file_metadata),
                        Toast.LENGTH_SHORT).show();
                  }
                });
              }
            }
          } else {
            // Non-asset tracks hand their source string to the file task.
            FileInfoTask fileTask = new FileInfoTask(downloadListener);
            mTrackInfoTask = fileTask;
            fileTask.execute(new String[]{audioItem.source});
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Back from the settings screen: if writing is now allowed and an action is pending, it
   * continues to the storage step; otherwise the pending pair is cleared.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (mPendingPermissionAction != -1 && mPendingPermissionTrack != -1) {
            ensureStoragePermission(mPendingPermissionAction, mPendingPermissionTrack);
          }
        } else {
          mPendingPermissionAction = -1;
          mPendingPermissionTrack = -1;
        }
        break;
      default:
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean isPhoneDevice() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules the device out.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Sets the playlist item at itemIndex as the default device sound.
   * @param itemIndex The playlist index of the file to set.
   * @param type The type of sound.
   */
  private void setAsSound(int itemIndex, int type) {
    // Checked in order: storage mounted, a playlist, a valid item, not a live stream, and not a
    // ringtone on a non-phone device; only then does SetRingtoneService receive the item, the
    // playlist folder and the sound type.
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
              getTypeLabel(type)), Toast.LENGTH_LONG).show();
      return;
    }

    if (mPlaylist != null) {
      AudioItem audioItem = null;
      if (mPlaylist.isValidIndex(itemIndex)) {
        audioItem = mPlaylist.getItem(itemIndex);
      }
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getTypeLabel(type)), Toast.LENGTH_LONG).show();
          return;
        }

        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          return;
        }

        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
        ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER",
            mPlaylist.folder);
        ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
        startService(ringtoneIntent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
   */
  private String getTypeLabel(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        break;
    }

    throw new IllegalArgumentException("Invalid type: " + type);
  }

  /**
   * Builds the share text, wrapped in the "listening to" string unless empty. For example, title "Psalm
   * 23", artist "Artist", empty album and year "1999" give "Psalm 23 (Artist, 1999)", followed by
   * a space and the uri if the item has one. Without a title, only the uri is used.
   */
  private String buildShareText(AudioItem audioItem) {
    String message = "";
    if (audioItem != null) {
      String name = audioItem.title;
      if (name != null && name.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;

        boolean artistSet =
            artist != null &&
                artist.length() > 0;
        boolean albumSet =
            album != null &&
                album.length() > 0;
        boolean yearSet =
            year != null &&
                year.length() > 0;
        // Present fields join in the order artist, album, year; for example, only album "A" and
        // year "2001" give " (A, 2001)".
        if (artistSet || albumSet || yearSet) {
          name += " (";
          if (artistSet) {
            name += artist;
            if (albumSet) {
              name += ", " + album;
            }
            if (yearSet) {
              name += ", " + year;
            }
          } else if (albumSet) {
            name += album;
            if (yearSet) {
              name += ", " + year;
            }
          } else if (yearSet) {
            name += year;
          }
          name += ")";
        }
        if (audioItem.isUrl()) {
          message = (name.length() > 0 ? name + " " : name) + audioItem.source;
        } else {
          message = name;
        }
      } else {
        String address = audioItem.source;
        if (address != null && address.length() > 0) {
          message = audioItem.source;
        }
      }
    }

    return message.length() > 0 ? getString(R.string.listening_to, message) : "";
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int viewId = view.getId();
    // Play hands the playlist to the service and starts its current index, or index 0 when there
    // is no playlist.
    if (viewId == R.id.play) {
      if (mAudioService != null) {
        mAudioService.setPlaylist(mPlaylist);
        mAudioService.startPosition = 0;
        Intent serviceIntent = new Intent(mAudioService.getPlayAction(),
                null, this, mAudioService.getClass());
        int trackIndex = mPlaylist != null ? mPlaylist.getCurrentIndex() : 0;
        serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
        startService(serviceIntent);

        getEventCategory();
        getString(R.string.Audio239897_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239897");
      }
    } else if (viewId == R.id.pause) {
      if (mAudioService != null) {
        Intent serviceIntent = new Intent(mAudioService.getPauseAction(),
                null, this, mAudioService.getClass());
        startService(serviceIntent);
      }
    } else if (viewId == R.id.stop) {
      if (mAudioService != null) {
        Intent serviceIntent = new Intent(mAudioService.getStopAction(),
                null, this, mAudioService.getClass());
        startService(serviceIntent);
      }
    } else if (viewId == R.id.prev) {
      // With the playlist active, the service moves to the previous track; otherwise only the
      // playlist's current index moves and the rows redraw, and nothing plays.
      if (isPlaylistActive()) {
        Intent serviceIntent = new Intent(mAudioService.getPreviousAction(),
                null, this, mAudioService.getClass());
        startService(serviceIntent);
      } else {
        if (mPlaylist != null) {
          mPlaylist.previous();
          RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.next) {
      // Same as previous: the service advances when active, otherwise only the playlist's index
      // moves, with a MANUAL reason.
      if (isPlaylistActive()) {
        Intent serviceIntent = new Intent(mAudioService.getNextAction(),
            null, this, mAudioService.getClass());
        startService(serviceIntent);
      } else {
        if (mPlaylist != null) {
          mPlaylist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.indicator_shuffle) {
      // Toggles between sequential and shuffle and shows a toast saying which mode is on.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(
                R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {

      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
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
   * With the menu item present, its action view is expanded and the pending flag cleared; without
   * it, the request is recorded for onCreateOptionsMenu.
   */
  private void showRefreshSpinner() {
    if (mRefreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(mRefreshMenuItem);
      mStartProgressWhenReady = false;
    } else {
      mStartProgressWhenReady = true;
    }
  }

  private void hideRefreshSpinner() {
    if (mRefreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshMenuItem);
    }
    mStartProgressWhenReady = false;
  }

  /**
   * Updates the seek bar, times, title and play/pause buttons from the audio service.
   */
  private void refreshPlaybackUi() {
    // The seek bar is looked up on every call, and nothing is updated when the layout has none.
    mSeekBar = (SeekBar) findViewById(R.id.seekbar);
    if (mSeekBar == null) {
      return;
    }

    if (mAudioService != null && isPlaylistActive()) {
      mSeekBar.setEnabled(true);

      if (mAudioService.hasTrack()) {
        mSeekBar.setMax(mAudioService.getDuration());
        // The title is replaced only when its view is not cached, no status is stored, or the
        // status is no_track, so an error message shown there survives a refresh.
        if (mTrackTitleView == null || mStatusText == null ||
            mStatusText.equals(getString(R.string.no_track))) {
          setTrackTitle(mAudioService.getNowPlayingText());
        }
        int progress = mAudioService.getCurrentPosition();
        if (progress != -1) {
          mSeekBar.setProgress(progress);
          setCurrentTimeText(TimeFormatter.format(progress));
        } else {
          mSeekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int duration = mAudioService.getDuration();
        if (duration != -1) {
          setTotalTimeText(TimeFormatter.format(duration));
        } else {
          setTotalTimeText("0:00");
        }
        // Starts the one-second polling loop; progressUpdater stops reposting once playback stops.
        if (mAudioService.isPlaying()) {
          mSeekBar.postDelayed(progressUpdater, 1000L);
        }
      } else {
        mSeekBar.setProgress(0);
      }

      // Only user drags seek, and only while this playlist is active; the time label follows the
      // drag either way.
      mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
          if (fromUser && mAudioService != null) {
            if (isPlaylistActive()) {
              mAudioService.seekTo(position);
            }
            setCurrentTimeText(formatTime(position));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      setPlayPauseVisible(mAudioService.isPlaying());
    } else {
      // Without an active playlist, the controls reset to a disabled seek bar, zero times and the
      // no_track title, and the rows redraw.
      mSeekBar.setEnabled(false);
      mSeekBar.setProgress(0);
      setPlayPauseVisible(false);

      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      startTitleBlink();

      RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Asks the manager to load PLAYLIST_FILENAME if it is no older than maxAgeMillis; the reply is
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistFile(long maxAgeMillis) {
    Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239897.PlaylistManager.action.LOAD",
            null /* uri */, this, Audio239897_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The playlist is handed over through the manager's static setter before the SAVE intent starts
   * the service.
   */
  private void savePlaylistFile() {
    Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239897.PlaylistManager.action.SAVE",
            null /* uri */, this, Audio239897_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio239897_PlaylistManager.setPlaylist(mPlaylist);
    startService(intent);
  }

  private void setPlayPauseVisible(boolean visible) {
    // Playing shows pause and hides play, and the reverse; a playlist other than the service's
    // always shows play.
    visible = visible && isPlaylistActive();

    if (mPlayButton == null) {
      mPlayButton = (ImageButton) findViewById(R.id.play);
    }

    if (mPlayButton != null) {
      if (visible) {
        mPlayButton.setVisibility(View.GONE);
      } else {
        mPlayButton.setVisibility(View.VISIBLE);
      }
    }

    if (mPauseButton == null) {
      mPauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (mPauseButton != null) {
      if (visible) {
        mPauseButton.setVisibility(View.VISIBLE);
      } else {
        mPauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton == null) {
      return;
    }
    switch (shuffleMode) {
      case SEQUENTIAL:
        imageButton.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        imageButton.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        break;

      // Shuffle keeps the current drawable and only changes the tint to the accent.
      case SHUFFLE:
        imageButton.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        imageButton.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        imageButton.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView == null) {
      return;
    }
    switch (repeatMode) {
      case OFF:
        imageView.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        break;

      // Repeat-one swaps to its own drawable; all tracks uses the plain repeat drawable in the
      // accent color.
      case ONE_TRACK:
        imageView.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        break;

      case ALL_TRACKS:
        imageView.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        // This second call replaces the filter set on the line before, so the accent tint is what
        // shows.
        imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        imageView.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void showToast(String message) {
    // Empty messages are ignored, which lets callers pass null for silent changes.
    if (message == null || message.length() <= 0) {
      return;
    }

    if (mToast == null) {
      mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (mToast != null) {
      mToast.setText(message);
      mToast.show();
    }
  }

  private void setTotalTimeText(String text) {
    if (mTotalTimeView == null) {
      mTotalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (mTotalTimeView != null) {
      mTotalTimeView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (mCurrentTimeView == null) {
      mCurrentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (mCurrentTimeView != null) {
      mCurrentTimeView.setText(text);
    }
  }

  private void setTrackTitle(String text) {
    // The text is stored even when the view is missing, so it is saved and restored with the
    // instance state.
    mStatusText = text;
    if (mTrackTitleView == null) {
      mTrackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (mTrackTitleView != null) {
      mTrackTitleView.setText(text);
    }
  }

  private void startTitleBlink() {
    // Stops the blink timer and leaves the current-time view visible; nothing happens until that
    // view has been looked up.
    if (mBlinkTimer != null && mCurrentTimeView != null) {
      mBlinkTimer.stop();
      mCurrentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private boolean isCachedFilePresent(String fileName) {
    // True only when the cache service is bound and a file exists at the path it reports for the
    // source.
    return mAudioCacheService != null && fileName != null && fileName.length() > 0
        && new File(mAudioCacheService.getPath(fileName)).exists();
  }

  private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
    // The comparison is by reference with the shared empty value. With metadata, a title "Station"
    // and song "Song" give "Station", two line breaks, then "Song", and the stream section lists
    // status, listeners, peak, maximum and bitrate on separate lines.
    if (metadata != null && metadata != StreamMetadata.empty()) {
      String newLine = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        mTrackInfoTitle = audioItem.title + newLine + newLine +
            metadata.getSongTitle();
      } else {
        mTrackInfoTitle = audioItem.title;
      }
      mTrackInfoShoutcast = getString(
          metadata.streamStatus != 0 ?
              R.string.metadata_status_online :
              R.string.metadata_status_offline) + newLine;
      mTrackInfoShoutcast += getString(
          R.string.metadata_current_listeners,
          metadata.currentListeners, metadata.uniqueListeners) + newLine;
      mTrackInfoShoutcast += getString(
          R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
      mTrackInfoShoutcast += getString(
          R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
      mTrackInfoShoutcast += getString(
          R.string.metadata_bitrate, metadata.bitrate);
    } else {
      mTrackInfoTitle = audioItem.title;
      mTrackInfoShoutcast = "";
    }
    // Stream info has no tags, so artist, album and year are cleared, and the description comes
    // from the item.
    mTrackInfoArtist = "";
    mTrackInfoAlbum = "";
    mTrackInfoYear = "";
    mTrackInfoDescription = audioItem.description;
  }

  private static String formatTime(int position) {
    return TimeFormatter.format(position);
  }

  private void resetProgress() {
    if (mSeekBar == null) {
      mSeekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (mSeekBar != null) {
      mSeekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void blinkCurrentTime() {
    if (mBlinkTimer != null) {
      mBlinkTimer.start();
    }
  }

  // Hands the given playlist to the audio service, keeping the service's current track.
  private void syncServicePlaylist(Playlist playlist) {
    if (mAudioService != null && playlist != null) {
      Playlist servicePlaylist = mAudioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.validate();
        // An identical playlist needs no index search; a different playlist returns without
        // handing anything to the service.
        if (!servicePlaylist.isIdenticalTo(mPlaylist)) {
          if (!servicePlaylist.isSamePlaylist(playlist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // When the service's own index does not point at its current item, the index is found in
          // the new playlist by item, then by source. For example, a current item found only by
          // source at position 4 sets index 4; not found at all gives -1, and the index is left
          // unchanged.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), mAudioService.getCurrentItem())) {
            AudioItem currentItem = mAudioService.getCurrentItem();
            if (currentItem != null) {
              index = playlist.indexOf(currentItem);
              if (index == -1) {
                index = playlist.indexOfSource(currentItem.source);
              }
            } else {
              index = -1;
            }
          }
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        // The service's player state is copied so the list shows the right marker.
        playlist.playerState = mAudioService.getPlayerState();
      }
      mAudioService.setPlaylist(playlist);
      mAudioService.startPosition = 0;
    }
  }

  private void updateModeIcons() {
    updateShuffleIcon(getPlaylistMode());
    updateRepeatIcon(getRepeatMode());
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Completes a non-live fetch: closes the progress dialog, fills the dialog fields from the track
   * and its tags, ends the fetch and shows the info dialog.
   */
  static final class TrackInfoCallback implements MetadataCallback {
    final Audio239897 audio;
    final AudioItem item;

    TrackInfoCallback(Audio239897 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
      this.audio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);

      this.audio.resetTrackInfoViews();
      // The title and description come from the track itself; only artist, album and year come
      // from the tags, and null metadata leaves them empty.
      this.audio.mTrackInfoTitle = this.item.title;
      if (metadata != null) {
        this.audio.mTrackInfoArtist = metadata.artist;
        this.audio.mTrackInfoAlbum = metadata.album;
        this.audio.mTrackInfoYear = metadata.year;
      } else {
        this.audio.mTrackInfoArtist = this.audio.mTrackInfoAlbum
            = this.audio.mTrackInfoYear = "";
      }
      this.audio.mTrackInfoShoutcast = "";
      this.audio.mTrackInfoDescription = this.item.description;
      // updateTrackInfoText copies the tags onto the fetched item and clears the fetch fields
      // before the dialog opens.
      this.audio.updateTrackInfoText();
      this.audio.mShowingTrackInfo = true;
      // If the dialog view does not exist yet, this returns early; showDialog then fills it
      // through onPrepareDialog.
      this.audio.prepareTrackInfoView();
      this.audio.showDialog(DIALOG_TRACK_INFO);

      Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");			
    }
  }
}
