/*
 * Runs one audio playlist screen that drives a separate playback service and an audio cache
 * service. The playlist comes either straight from bundled resource arrays or through a playlist
 * manager service that loads, expands and saves a JSON file and answers with local broadcasts that
 * replace the list here. onStart binds both services and registers four receivers, and onStop
 * saves the list, unbinds and unregisters. In between, the receivers keep the seek bar, times,
 * title, play and pause buttons and rows in step with the services. Button, options-menu and
 * row-menu actions become intents or direct calls to the services, shuffle and repeat modes
 * persist in shared preferences, and track info is fetched by background tasks into fields that a
 * managed dialog shows.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button wired in onCreate and as the adapter's
 * listener for row taps and row context menus, so user input from the controls and the list
 * arrives in this class.
 */
public class Audio239188 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean initialFlag = true;
    /**
     * Static, so every instance of this screen shares it; checkActivityState passes it to its
     * check together with the string "none".
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether a stopped state should blank the
     * title, and it is saved and restored with the instance state so the title reappears before
     * the service connects.
     */
    private String statusText;
    private int musicControlsColor;
    /**
     * Set from the binder in onServiceConnected and nulled only in onDestroy; callers check it for
     * null because nothing is known about the service until the first connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Guards both binding and unbinding of the cache service: onStart stores bindService's return
     * value here, the connection callback sets it true again, and onStop and onServiceDisconnected
     * set it false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache entries with files and playback; onStop cancels it and
     * drops the reference so no result is applied after the screen stops.
     */
    private CacheStateTask cacheSyncTask;
    /**
     * Root view of the info dialog, replaced each time onCreateDialog builds that dialog;
     * refreshTrackInfoViews fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, saved while the dialog shows and applied
     * by a posted scrollTo once the description text is set.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the info dialog shows; a null or empty value hides that section's
     * heading, rule and text together. The fetch callbacks fill them, and they are saved and
     * restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The context menu sets it before showing the progress
     * dialog, onPrepareDialog starts the fetch for it, it is parceled into the saved state, and
     * applyTrackInfo, showTrackInfo and cancellation clear it.
     */
    AudioItem pendingItem;
    /**
     * Fetch in flight, kept so the progress dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URL recorded by TrackInfoResultListener.onError for two error codes; isNewInfoUrl
     * compares against it so a URL recorded this way is not queried again, also after recreation
     * since it is saved. Volatile, so a write from another thread is visible to the UI thread.
     */
    volatile String lastInfoUrl;
    /**
     * True when Playlist.isExpandable reports the track arrays as expandable. It selects the load
     * path in onCreate, enables the reload in onRestart and the save in onStop, and is saved with
     * the instance state.
     */
    private boolean playlistExpandable;

    /**
     * When set and no autoplay index is waiting, the next point where both the playlist and the
     * service are present starts track 0; both such points clear it again.
     */
    private boolean refreshPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshAction call made while refreshItem was still null, so
     * onCreateOptionsMenu can expand the action once the menu exists; it is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; when false, onCreateOptionsMenu removes
     * the item and refreshItem stays null, so the spinner calls do nothing.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * True from the moment the info dialog is shown until its OK or cancel; refreshTrackInfoViews
     * fills nothing while it is false, and onCreate uses it to request a playlist load with a zero
     * age limit.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader playlistLoader;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    /**
     * Play and pause are kept in fields because setPlayButtonVisible swaps them often; after each
     * call exactly one of the two is visible when both views exist.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;
    /**
     * A single Toast is reused so quick repeated mode taps replace the text instead of queueing
     * one toast per tap.
     */
    private Toast toast = null;
    // These two are set at runtime, based on the theme
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBindRequested is set before bindService and stays set until onStop, so a second
     * onStart before the connection arrives cannot bind twice; onStop unbinds when either flag is
     * set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the context-menu entries and their handlers; the three sound options start
     * disabled and sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Phase of the elapsed-time blink, applied and then flipped on each BlinkTimer tick.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on that thread and may touch views.
     */
    private final Handler handler = new Handler();

    // context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Context-menu items carry their action in the group id and the row index in the item id;
     * onContextItemSelected switches on the group to pick the action.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_GET_TRACK_INFO = 6;
    private static final int GROUP_PLAY_TRACK = 11;
    private static final int GROUP_DOWNLOAD_TRACK = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_STREAM = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REPLAY = 18;
    private static final int GROUP_DELETE_TRACK = 19;

    /**
     * Ids of the two managed dialogs that onCreateDialog builds and onPrepareDialog fills or
     * starts work for.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO = 3;

    private int lastRotation = -1;

    private int autoPlayTrackIndex = -1; // if > -1, refers to track to play when the page comes up

    /**
     * Replaced on each onStart with the value read from PodcastPreferences.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Index passed to NowPlayingFormatter.getTitle when share text otherwise comes out empty.
     */
    int pendingTrackIndex = -1;
    /**
     * Sound type and row waiting on a permission or on the write-settings screen; -1 in either
     * means nothing is pending. Both are saved in the instance state so the request survives a
     * recreation during the round trip, and every end of the flow resets them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackPosition = -1;

    /**
     * Each sound type doubles as its runtime permission request code, so
     * onRequestPermissionsResult switches directly on the type; SETTINGS_REQUEST_CODE tags the
     * return from the write-settings screen in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    private static final int SETTINGS_REQUEST_CODE = 50;

    /**
     * Bundle key under which lastInfoUrl is saved and restored.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Name of the preferences file holding the shuffle and repeat modes, which are stored as enum
     * names and read back with valueOf.
     */
    private static final String PREFS_KEY = "com.dalvitix.dev18.hebrewaudiobible.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; its serviceReference yields the service instance
            // that the rest of this class calls.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Now that the service is known, the seek bar, times, title and buttons are redrawn
            // from its state.
            updateControls();
            shouldLogProgress();

            // A service already paused on this screen's playlist gets the blinking elapsed time
            // that a Paused broadcast would otherwise start.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Reconciles the two playlists. A non-empty service playlist that is the same list is
            // adopted here, so the activity, the adapter and the service share one instance and
            // one current index; a null or empty service playlist is replaced by this one. A
            // different non-empty playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(isRestartRequired());
                        isRestartRequired();

                        PlaylistAdapter existingAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (existingAdapter != null) {
                            existingAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist); // this will cause the service queue to be replaced
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(isRestartRequired());
                }

                isRestartRequired();

                // A pending autoplay index starts playback only when the service is stopped, or
                // paused on a different list; it is consumed either way. For example, opening with
                // AutoPlayTrack=3 while the service is paused on this same list keeps the paused
                // track and resets the index to -1.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The shuffle and repeat icons follow the saved preferences rather than the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get the AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // setCurrentFile runs before mergeAndDeleteCache on each connection, and the second
            // call is given this screen's own cache file name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio239188_cache.dat");
            isRestartRequired();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound lets the next onStart start and bind the cache service again.
            cacheBound = false;
            playlistLoader = null;
            isRestartRequired();
        }
    };

    /**
     * Each tick applies the stored phase to the elapsed-time text and then flips it, so
     * consecutive ticks alternate visible and invisible; stopTitleBlink stops the timer and leaves
     * the text visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (titleBlinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                // toggle
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run sets the seek bar and elapsed time
     * and reschedules itself only if the service is still playing, so pausing or stopping ends the
     * loop. A position of -1 is drawn as 0:00 and the bar clamps the -1 progress to its minimum.
     * Once onStop nulls seekBar, a run no longer reschedules.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position;

                    position = audioService.getCurrentPosition();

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

                shouldLogProgress();
            }
        }
    };

    /**
     * Broadcast receiver for broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's list, so playback
            // started from another screen leaves these controls alone.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // The playback state changed
                String state = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState and NullPointerException when the state extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is loading: the title comes from the service, the pause button
                    // shows, blinking stops and the elapsed time is reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayButtonVisible(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonVisible(false);
                        stopTitleBlink();
                        // The title is blanked unless it already shows the no_track text, which is
                        // kept as it is.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        shouldRefreshOnPlay();
                        updateControls();
                        setPlayButtonVisible(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time until the
                    // next Preparing, Stopped or Playing state stops it.
                    case Paused:
                        setPlayButtonVisible(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Every row is rebound after any state change so that the rows reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // With no seek bar the position update is dropped; updateControls reads the
                // position afresh when it next runs.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                } else {
                    shouldLogProgress();
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldLogNowPlaying();

                String nowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. While the service is stopped, a real
                // title is replaced by an empty one unless the title already shows no_track,
                // matching the Stopped branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlayerState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's status, downloaded, deleted and loaded
     * broadcasts; any one of them rebinds every row.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isRestartRequired();
            // The rows show each track's cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies to the load, expand and save intents sent by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, with && binding tighter than ||: false
                // when there is no service or when the service holds a different list, true when
                // its list is null or the same. For example, a service whose playlist is null
                // gives true, so the loaded list is installed in it below.
                boolean isServicePlay = true;

                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isServicePlay = false;
                }

                // The saved preference modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio239188_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may move the loaded list's current index onto the track
                    // the service is playing before handing the list over.
                    syncServicePlaylist(playlist);
                    // The adapter then shows the merged list and scrolls back to the saved row.
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    // The merged list, with its current index and modes, is written back through
                    // the manager.
                    savePlaylist();

                    // isServicePlay can only be true when audioService is non-null, so this call
                    // is covered by the check above.
                    if (isServicePlay) {
                        audioService.setPlaylist(playlist); // this will cause the service queue to be replaced
                        audioService.startPosition = 0;
                    }

                    shouldRefreshOnPlay();
                    updateControls();
                    shouldLogProgress();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }

                    isRestartRequired();
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlay = true;

                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isServicePlay = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio239188_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (isServicePlay) {
                        audioService.setPlaylist(playlist); // this will cause the service queue to be replaced
                        audioService.startPosition = 0;
                    }

                    isRestartRequired();
                }

                hideRefreshAction();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239188.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the screen, by hiding the refresh spinner;
                // valueOf throws for a status name that is not a PlaylistStatus.
                String statusString = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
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

    /**
     * These overrides answer the base activity: its state check, the class list, the title, the
     * type string and the content layout.
     */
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
        return getString(R.string.Audio239188_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: super sets the content layout, the music controls must be inflated before
        // the buttons are looked up, and R.id.recycler must exist because it is used without a
        // null check. Saved state is restored before the playlist source is chosen, since
        // showingTrackInfo and pendingItem change the load's age limit.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239188_activity_title);

        // ViewStub.NO_ID leaves the inflated root with its own id instead of giving it the stub's
        // id.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);

            View musicControls = musicControlsStub.inflate();

            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Only play and pause are cached in fields; the other buttons just need this activity as
        // their listener.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        //Playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not resize the RecyclerView itself, which lets it skip a full
        // relayout on each row update.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // true when track info was showing or being fetched before the restart
        boolean trackInfoPending;

        // Restores the info dialog state, the last status title, the refresh flags and any
        // permission request that was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;

            lastInfoUrl = savedInstanceState.getString(LAST_BAD_7_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // An unfinished fetch also counts as pending track info.
            if (pendingItem != null) {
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

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackPosition = savedInstanceState.getInt("PendingPermissionTrack", -1);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        // The autoplay extra is read only on a fresh start, so recreating the screen does not
        // queue the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the playlist manager is not active for this screen, the list is built here:
        // expandable arrays go through a load request with an age limit, anything else is built
        // directly from the four resource arrays.
        if (!Audio239188_PlaylistManager.isActive(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239188_track_types,
                    R.array.Audio239188_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved file up to 86,400,000 ms (24 hours) old is accepted; if track info was
                // showing or being fetched, 0 is passed instead.
                long maxAge = 86400000L;

                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is used by expandPlaylist, so both build paths give the
                // playlist one id.
                expander.id = "Audio239188/" + "playlist_351664_214224_239188";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(
                        this,
                        R.array.Audio239188_track_files,
                        R.array.Audio239188_track_titles,
                        R.array.Audio239188_track_descriptions,
                        R.array.Audio239188_track_types
                );
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClass = getClass().getName();

                // Built synchronously here, so the adapter can be filled right away with no
                // manager round trip.
                playlist = trackExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // With the manager active, its current playlist is taken as is; the expandable flags
            // are computed only on a fresh start and otherwise come from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio239188_track_types,
                        R.array.Audio239188_track_files);
                playlistExpandable = needRefreshAction;
            }
            playlist = Audio239188_PlaylistManager.getPlaylist();
            if (playlist != null) {
                refreshPlaylistAdapter();
            }

            // An expansion still running from before shows the refresh spinner again.
            if (Audio239188_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into contentAdLayout; refreshAds repeats this same call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Tints the controls. themeColor -1 derives the accent from the toolbar theme's active color,
     * and if the theme attribute is absent the previous accentColor is kept. Playback buttons and
     * the title and time texts take the accent, the shuffle and repeat indicators the secondary
     * color.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeAttr != 0) {
                accentColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, toolbarThemeAttr));
            }
        } else {
            accentColor = themeColor;
        }

        // secondaryColor stays equal to the accent unless the toolbar theme supplies an inactive
        // color for it.
        secondaryColor = accentColor;

        int toolbarThemeAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeAttr != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbarThemeAttr), accentColor);
        }

        ImageView view = null;

        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        view = (ImageView) findViewById(R.id.prev);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);

        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected final void applyColors(int primaryColor, int accentColor) {
        // -1 as primary leaves the controls' background as it is; the accent is passed on, so an
        // accent of -1 re-derives it from the theme. For example, applyColors(-1, -1) changes no
        // background and recomputes both tints from the toolbar theme.
        if (primaryColor != -1) {
            musicControlsColor = primaryColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the service is known and its playlist isSamePlaylist as this one; most
     * controls and receivers act only then.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Binds the playback service with its START action and PLAYER_TYPE 0, without starting it, and
     * registers each receiver once; the null checks make a repeated onStart without onStop
     * harmless. The cache service is both started and bound, and the controls are drawn at once,
     * in the no_track state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read again on each start, so a changed player-type setting applies when the screen
        // returns.
        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            final Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if needed; bound only this way it runs while
            // bound, unless a later startService call from playTrack or the controls starts it.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239188.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239188.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound takes bindService's result, so onStop only unbinds a bind that succeeded.
            cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        updateControls();
    }

    /**
     * Only expandable playlists are refreshed on return: a list last EXPANDED is expanded again, a
     * SAVED one is reloaded with the 24-hour limit, and any other status is left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio239188_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * The list position is saved on every pause, so refreshPlaylistAdapter can scroll back to it
     * later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        // Reloads the content ad after the base class refresh.
        super.refreshAds();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding it, cancels the cache
     * task, unbinds both services and unregisters every receiver. Nulling trackTitleText and
     * seekBar makes the next pass look the views up again, and with seekBar null progressUpdater
     * stops rescheduling itself.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && playlist != null && !Audio239188_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is also done when only a bind was requested, since bindService registered the
        // connection either way.
        if (serviceBound || serviceBindRequested) {
            // Unbind from the service
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        trackTitleText = null;
        seekBar = null;

        // hideRefreshAction also drops a spinner request stored in startProgressWhenReady.
        hideRefreshAction();
    }

    /**
     * Cancels a running info fetch, stops the blink timer and drops the service reference before
     * the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        if (titleBlinker != null)
            titleBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks a configuration-change retain; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, status text, refresh flags and pending permission request. The
     * scroll offset is read from the live dialog only while it shows; otherwise the key is not
     * written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString(LAST_BAD_7_HTML, lastInfoUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);

                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        savedInstanceState.putInt("PendingPermissionType", pendingPermissionType);
        savedInstanceState.putInt("PendingPermissionTrack", pendingTrackPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Gives the manager a playlist with the same id and modes but without the resource tracks,
     * then asks the manager service to expand the four resource arrays and save the result to
     * Audio239188_playlist.json. The reply arrives as PLAYLIST_EXPANDED or ERROR, and the refresh
     * spinner shows until then.
     */
    private void expandPlaylist() {
        final Intent refreshIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239188.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio239188_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio239188/" + "playlist_351664_214224_239188";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Audio239188_PlaylistManager.setPlaylist(expander.build());

        refreshIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239188_track_files);
        refreshIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239188_track_titles);
        refreshIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239188_track_descriptions);
        refreshIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239188_track_types);
        refreshIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239188_playlist.json");
        refreshIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(refreshIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps in the current playlist. The saved row
     * index is scrolled to, and then a waiting autoplay or refresh request may start playback,
     * with the same rules as in onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio239188));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the saved list position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            // Read from this activity's private preferences, separate from the mode preferences
            // file; 0 when nothing was saved yet.
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without both a playlist and the service, autoplay and refresh requests stay pending for
        // the service connection to handle.
        if (playlist == null || audioService == null) {
            return;
        }

        boolean isServicePlay = false;

        if (autoPlayTrackIndex >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();

            isServicePlay = playlist.isSamePlaylist(servicePlaylist);

            // && binds tighter than ||. This plays when the service is stopped, or when it
            // is paused on some other playlist. A service paused on this same list keeps its
            // track. Either way the autoplay request is used up below.
            if (audioService.isStopped() || audioService.isPaused() && !isServicePlay) {
                playTrack(autoPlayTrackIndex);
            }

            autoPlayTrackIndex = -1;
        } else {
            if (!refreshPending) {
                return;
            }

            Playlist servicePlaylist = audioService.getPlaylist();
            isServicePlay = playlist.isSamePlaylist(servicePlaylist);

            if (audioService.isStopped() || audioService.isPaused() && !isServicePlay) {
                playTrack(0);
            }
        }

        // Both branches end here, so a refresh request is also consumed after an autoplay.
        refreshPending = false;
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as an unset row, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        buildEventName();
        getString(R.string.Audio239188_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239188");
    }

    /**
     * Moves this list's current index first, then needs both an adapter item at that position and
     * a known service. The service gets this playlist with resume turned off, then a play intent
     * for the index through startService, so playback does not depend on the binding.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView must exist here; the item is taken from the adapter rather than from the
        // playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            // The playlist is handed over before the play intent, so TRACK_INDEX is read against
            // this list.
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);

            startService(intent);

            // Nulling the cached title view makes the next updateControls take the title from the
            // service.
            trackTitleText = null;

            // Binds with the same intent when not yet bound; otherwise the controls are redrawn
            // now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and this playlist, updates the icon and stores the mode name
     * with commit, which writes synchronously; a non-empty msg is shown as a toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save the repeat mode for the next session
        final SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor ed = null;

        if (prefs != null) {
            ed = prefs.edit();

            if (ed != null) {
                ed.putString(REPEAT_MODE_KEY, mode.name());
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on this playlist and reshuffles it for SHUFFLE. The service playlist gets the
     * mode too, but is reshuffled only when hasSameItems reports that it does not hold the same
     * items as this one.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameTracks = false;

                if (playlist != null) {
                    sameTracks = servicePlaylist.hasSameItems(playlist);
                }

                if (!sameTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save the shuffle mode for the next session
        final SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor ed = null;

        if (prefs != null) {
            ed = prefs.edit();

            if (ed != null) {
                ed.putString(PLAYLIST_MODE_KEY, mode.name());
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The stored preference wins; the fallback chain to the playlist, then the service, then OFF
     * is used only when no preferences object is available. valueOf throws if the stored name is
     * not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) mapped to 0, plus the playlist's
     * player state and current index, in this activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == ListView.INVALID_POSITION) {
                listIndex = 0;
            }

            // save scroller position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor ed = preferences.edit();

                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Share is pinned as an always-visible action; the refresh item is kept, and remembered for
     * the spinner, only when needRefreshAction is set, and a spinner request made before the menu
     * existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.addCommonMenuItems(inflater, menu);
    }

    /**
     * Checks the submenu entries matching the saved modes each time the menu opens; any repeat
     * mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);

        if (mi != null) {
            SubMenu sm = mi.getSubMenu();

            if (sm != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = sm.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);

        if (mi != null) {
            SubMenu sm = mi.getSubMenu();

            if (sm != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = sm.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries leave processed false, so the base class also receives them; repeat entries
     * are handled only when a playlist exists, and stop only sends its intent when the service is
     * known.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            // Saves the list position before the playlist is rebuilt by expansion.
            case R.id.refresh: {
                saveListState();

                expandPlaylist();

                buildEventName();
                getString(R.string.Audio239188_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239188");
                Analytics.logEvent("Audio", "Refresh", null);
                processed = true;
                break;
            }
            // Share text prefers the service's now-playing text plus the source when the current
            // item is a URL, then this list's current item, and finally a title from
            // NowPlayingFormatter. For example, now-playing text "Genesis 1" on a URL item gives
            // listening_to("Genesis 1") followed by a space and the source.
            case R.id.share: {
                String txt = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        txt = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isUrl()) {
                        if (txt.length() > 0) {
                            txt += " ";
                        }

                        txt += currentItem.source;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    txt = buildShareText(playlist.getCurrentItem());
                }

                // Reached when neither the service nor the playlist produced any text.
                if (txt.length() == 0) {
                    String parserText = NowPlayingFormatter.getTitle(this, pendingTrackIndex);

                    txt = getString(R.string.listening_to, parserText);
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, txt);
                startActivity(intent);

                processed = true;
                break;
            }
            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the long-press menu for a valid row, and every entry carries the row index as its
     * item id. Download entries appear only for downloadable items that are not live streams:
     * delete when saved, cancel when queued or downloading, otherwise both download-and-play and
     * download. Without the cache service, CacheItem.empty() is consulted instead.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selectedItem = playlist.getItem(index);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);

                menu.add(GROUP_GET_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }

            // Remote files are downloaded to the audio cache (then played, or only downloaded),
            // cancelled while queued or downloading and deleted from it once there.
            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(selectedItem.source) : CacheItem.empty();

                if (cacheItem.saved) {
                    menu.add(GROUP_DELETE_TRACK, index, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(GROUP_PLAY_TRACK, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(GROUP_DOWNLOAD_TRACK, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * The row index comes back as the item id; -1 goes to the base class, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == ListView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound entries first need the write-settings permission, then storage; both paths end
            // in setAsSound.
            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(PERMISSION_REQUEST_RINGTONE, index);
                    } else {
                        requestSettingsThenSet(PERMISSION_REQUEST_RINGTONE, index);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(PERMISSION_REQUEST_ALARM_SOUND, index);
                    } else {
                        requestSettingsThenSet(PERMISSION_REQUEST_ALARM_SOUND, index);
                    }
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                    } else {
                        requestSettingsThenSet(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            // Queues a download that then plays: a PendingIntent to the playback service carries
            // the track index, playlist id, manager prefix, optional title and a second
            // PendingIntent for a playlist load of Audio239188_playlist.json. A bound cache
            // service takes it directly, otherwise it travels in a DOWNLOAD intent with AUTOPLAY
            // true.
            case GROUP_PLAY_TRACK:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(index);

                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own request code. With flags 0, a matching
                        // earlier PendingIntent would otherwise be returned with its old extras,
                        // such as a different TRACK_INDEX. Both are immutable, as Android 12 and
                        // later require a mutability flag.
                        int requestCode = RequestCodes.next();
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                        Playlist playerPlaylist = playlist;
                        String playItemTitle = playItem.title;

                        final Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                        if (playerPlaylist != null) {
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID",
                                    playerPlaylist.id);
                        }

                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio239188_PlaylistManager.getActionPrefix());

                        if (playItemTitle != null && !playItemTitle.isEmpty()) {
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", playItemTitle);
                        }

                        final Intent playlistLoadIntent = Audio239188_PlaylistManager.createLoadIntent(this,
                                "Audio239188_playlist.json");

                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, flags));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, flags);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(playItem.source, false, true, pendingIntent);
                            } else {
                                final Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", playItem.source);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            buildEventName();
                            getString(R.string.Audio239188_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239188");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only; an unbound cache service is reached through a DOWNLOAD intent with
            // AUTOPLAY false.
            case GROUP_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);

                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.source);
                        } else {
                            final Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", downloadItem.source);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; unlike download and delete there is no
            // intent fallback.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(index);

                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.source);
                        }
                    }
                }
                break;
            // Deletes the cached file, directly or through a DELETE intent when the service is not
            // bound.
            case GROUP_DELETE_TRACK:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(index);

                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(deleteItem.source);
                        } else {
                            final Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", deleteItem.source);
                            startService(intent);
                        }
                    }
                }
                break;
            // pendingItem must be set before showDialog, because onPrepareDialog starts the fetch
            // for it.
            case GROUP_GET_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_PLAY:
                playTrack(index);

                buildEventName();
                getString(R.string.Audio239188_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239188");
                break;
            case GROUP_STREAM:
                playTrack(index);

                buildEventName();
                getString(R.string.Audio239188_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239188");
                break;
            // Pause, stop and replay act only when the row is the current index of the list the
            // service is playing.
            case GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = false;
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
                        samePlaylist = true;
                    }

                    if (samePlaylist) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = false;
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
                        samePlaylist = true;
                    }

                    if (samePlaylist) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // Replay on the current row seeks to 0 and resets the saved position; on another row
            // only the saved position is reset, which needs the cache service. Rows are redrawn
            // when anything changed.
            case GROUP_REPLAY:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = false;
                    boolean changed = false;
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
                        samePlaylist = true;
                    }

                    if (samePlaylist) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getSource(index), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        // reset the saved position
                        audioCacheService.setPlaybackPosition(playlist.getSource(index), 0);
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
            // Shares the row's text, falling back to a NowPlayingFormatter title; a missing item
            // or playlist shows an error toast instead.
            case GROUP_SHARE:
                if (shareEnabled) {
                    String txt = "";
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);

                        if (shareItem != null) {
                            txt = buildShareText(shareItem);

                            if (txt.length() == 0) {
                                String parserText =
                                        NowPlayingFormatter.getTitle(this, pendingTrackIndex);

                                txt = getString(R.string.listening_to, parserText);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, txt);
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
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the request, then either sets the sound at once when storage permission is held or
     * asks for it with the type as request code. A rationale dialog comes first when the system
     * says to show one; declining or cancelling it clears the pending request.
     */
    private void requestStorageThenSet(int type, int index) {
        pendingPermissionType = type;
        pendingTrackPosition = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType is read at click time and still holds the
                                // type recorded above.
                                ActivityCompat.requestPermissions(Audio239188.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                    }
                };

                showPermissionRationale(rationale, onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: the sound is set now and the pending request cleared.
            switch (type) {
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the sound type; only a first result of GRANTED sets the sound, for the
     * row recorded earlier. The pending request is cleared whatever the outcome, including codes
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Records the request and shows a rationale; OK opens the system write-settings screen with
     * SETTINGS_REQUEST_CODE, and onActivityResult continues the flow.
     */
    private void requestSettingsThenSet(int type, int index) {
        pendingPermissionType = type;
        pendingTrackPosition = index;

        String rationale = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                        startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        };

        showPermissionRationale(rationale, onClickListener, onCancelListener);
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings check, so the answer is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Shows info for a live stream. The fields are set inside a runnable posted to the main-thread
     * handler, so the call may come from the fetch's callback. The title gets the current song
     * after two line separators, and the stream text lists status, listeners, peak, maximum and
     * bitrate on separate lines. For example, title "Radio" with song "News" becomes "Radio", a
     * blank line and "News".
     */
    private void showTrackInfo(final AudioItem info, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed inside the posted runnable, on the main
                    // thread.
                    removeDialog(GETTING_TRACK_INFO);

                    // Compared by reference with the value StreamMetadata.empty() returns, as well
                    // as with null; either way only the item title is shown.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = info.title;
                        trackInfoShoutcast = "";
                    } else {
                        String temp;
                        String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            temp = info.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            temp = info.title;
                        }

                        trackInfoTitle = temp;

                        // A streamStatus other than 0 reads as online.
                        temp = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        temp += lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        temp += lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        temp += lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        temp += lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast = temp;
                    }

                    // Artist, album and year are blanked for streams, and the description comes
                    // from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = info.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so that onPrepareDialog's refreshTrackInfoViews fills
                    // the views.
                    showingTrackInfo = true;

                    showDialog(SHOW_TRACK_INFO_DIALOG);

                    // The analytics action differs depending on whether this URL had been recorded
                    // by onError before.
                    if (isNewInfoUrl(info.source)) {
                        String eventAction = "Valid 7.html";
                        String eventLabel = "Show Track Info";
                        String eventCategory = "Audio";
                        Analytics.logEvent(eventCategory, eventLabel, eventAction);
                    } else {
                        String eventAction = "Invalid 7.html";
                        String eventLabel = "Show Track Info";
                        String eventCategory = "Audio";
                        Analytics.logEvent(eventCategory, eventLabel, eventAction);
                    }
                }
            });
        }
    }

    /**
     * False for null and for the URL last recorded by onError; any other URL counts as new.
     */
    private boolean isNewInfoUrl(String infoUrl) {
        return (infoUrl != null && !infoUrl.equals(lastInfoUrl));
    }

    /**
     * Builds each managed dialog once until removeDialog drops it; the info dialog inflates a
     * fresh trackInfoView, and both its OK and its cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO:
                // An indeterminate spinner shown while the fetch runs.
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the fetch and forgets its item; once the
                // fetch has ended infoTask is null and nothing more happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO);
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
    void applyTrackInfo() {
        if (pendingItem != null) {
            pendingItem.artist = trackInfoArtist;
            pendingItem.album = trackInfoAlbum;
            pendingItem.year = trackInfoYear;
        }
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void refreshTrackInfoViews() {
        // Nothing happens while showingTrackInfo is false or before the dialog view exists.
        if (showingTrackInfo && trackInfoView != null) {
            TextView txt;

            txt = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (txt != null) {
                // The title falls back to the track_has_no_title string; each section below hides
                // its heading, rule and text together when its value is null or empty.
                if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                    txt.setText(getString(R.string.track_has_no_title));
                } else {
                    txt.setText(trackInfoTitle);
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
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

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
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

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear == null || trackInfoYear.length() == 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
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

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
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

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Scrolling is posted so it runs after the new description is laid out; the
                    // saved offset is only applied when a description exists.
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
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
     * Runs on every showDialog. The info dialog is refilled from the fields; the progress dialog
     * starts the fetch for pendingItem, using stream metadata for live streams, an asset
     * descriptor for bundled items and a file task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG: {
                refreshTrackInfoViews();
                break;
            }
            case GETTING_TRACK_INFO: {
                AudioItem item = pendingItem;

                if (item != null) {
                    // A stream URL already recorded by onError skips the network query and shows
                    // the item's own fields.
                    if (item.type.isLiveStream()) {
                        if (isNewInfoUrl(item.source)) {
                            pendingItem = item;

                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(new TrackInfoResultListener(this, item));
                            infoTask = shoutcastTask;

                            shoutcastTask.execute(new String[]{item.source});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;

                        MetadataCallback infoTaskListener = new TrackInfoMetadataCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoTaskListener);
                            infoTask = assetInfoTask;

                            try {
                                String assetPath = item.source;
                                String assetFolder = playlist != null ? playlist.folder : null;

                                // A playlist folder is prefixed to the asset path; for example,
                                // folder "audio" and source "gen1.mp3" open "audio/gen1.mp3".
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }

                                // The descriptor is opened here on the UI thread and handed to the
                                // task.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // The info dialog then shows what the item itself says.
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(infoTaskListener);
                            infoTask = fileInfoTask;

                            fileInfoTask.execute(new String[]{item.source});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is closed and an error toast shown.
                    if (handler != null) {
                        handler.post(new TrackInfoFailureRunnable(this));
                    }

                    String eventAction = "Error (AudioItem null)";
                    String eventLabel = "Show Track Info";
                    String eventCategory = "Audio";
                    Analytics.logEvent(eventCategory, eventLabel, eventAction);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * On return from the write-settings screen, a granted permission continues to the storage step
     * with the recorded request; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackPosition != -1) {
                    requestStorageThenSet(pendingPermissionType, pendingTrackPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE answers false.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = false;

        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        }

        return hasPhone;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and for a ringtone a phone service; each failure shows its own toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setAsSound(int position, int soundTypes) {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                // isValidIndex guards getItem, so an out-of-range row gives the could-not-get-item
                // toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundTypes)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundTypes == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", soundTypes);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundTypes)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any value other than the three RingtoneManager types
     * that setAsSound receives.
     */
    private String getSoundTypeName(int soundTypes) {
        String typeName;

        switch (soundTypes) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundTypes);
        }

        return typeName;
    }

    /**
     * Builds "title (artist, album, year)" from whichever tags are non-empty and appends the
     * source after a space for URL items; with no title the source alone is used. For example,
     * title "Genesis", artist "Reader", no album and year "1990" give "Genesis (Reader, 1990)".
     */
    private String buildShareText(AudioItem item) {
        String txt = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details += artist;

                        if (hasAlbum) {
                            details += ", " + album;
                        }

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    title = details + ")";
                }

                txt = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.source : title;
            } else {
                String uri = item.source;

                if (uri != null && uri.length() > 0) {
                    txt = item.source;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to string; an empty txt stays empty.
        return txt.length() > 0 ? getString(R.string.listening_to, txt) : "";
    }

    /**
     * Play hands this playlist to the service and starts its current index, or 0 without a
     * playlist. Prev and next go through the service when it plays this list; otherwise they only
     * move this list's index and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent play = new Intent(audioService.getPlayAction(), null,
                            Audio239188.this, audioService.getClass());
                    play.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                    startService(play);

                    buildEventName();
                    getString(R.string.Audio239188_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239188");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio239188.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio239188.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            Audio239188.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio239188.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Audio239188.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio239188.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat below cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                Playlist.ShuffleMode currentMode = getShuffleMode();

                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();

                switch (currentMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator; before the menu exists, the
     * request is stored in startProgressWhenReady instead.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when present and drops any stored request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up afresh each time. When the service does not play this list, the bar is
     * disabled and reset and the title shows no_track. Otherwise the bar's max is the track
     * duration, the title is refreshed when its view was reset or shows no_track, -1 positions and
     * durations show 0:00, and the one-second poller starts while playing.
     */
    private void updateControls() {
        int duration = 0;
        int position = 0;

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleText == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // fire up the progression if necessary
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks only when this list is playing, but the elapsed-time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Shows pause while the service plays this list, otherwise play.
                setPlayButtonVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager service to load Audio239188_playlist.json, accepting a saved file no older
     * than maxAge ms; the answer comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
     * broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent load = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239188.PlaylistManager.action.LOAD", null,
                Audio239188.this, Audio239188_PlaylistManager.class);
        load.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239188_playlist.json");
        load.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * The intent carries only the file name, so the list to save is handed to the manager's static
     * playlist first.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239188.PlaylistManager.action.SAVE", null,
                Audio239188.this, Audio239188_PlaylistManager.class);
        save.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239188_playlist.json");

        Audio239188_PlaylistManager.setPlaylist(playlist);

        startService(save);
    }

    /**
     * The argument is ANDed with isPlaylistPlaying, so playback of another list shows the play
     * button; afterwards exactly one of play and pause is visible.
     */
    private void setPlayButtonVisible(boolean audioIsPlaying) {
        audioIsPlaying = audioIsPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (audioIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (audioIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current image and only takes the accent tint; every other mode shows the
     * shuffle image in the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets its own image, ALL_TRACKS the plain image with the accent tint applied last,
     * and OFF or any other mode the plain image in the secondary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Ignores null or empty text and reuses one Toast for every message.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Time and title views are looked up lazily and cached; onStop nulls the title field so it is
     * found again later.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons still see the
     * latest title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleText != null) {
            trackTitleText.setText(trackTitle);
        }
    }

    /**
     * Does nothing until the elapsed-time view has been found; otherwise the timer stops and the
     * text is left visible.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeText != null) {
            titleBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the current track position when the
     * service is already playing from the same list.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Without a service or a loaded list nothing is handed over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validate();

                // At both call sites playlist already is the loaded list. When the service's list
                // is not identical to it and not the same list either, the service keeps its own
                // list and nothing is handed over.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The service's own current index is used if it still points at the item the
                    // service is playing; otherwise that item is searched in the loaded list,
                    // first as an item and then by source. For example, a service playing the
                    // track at its index 4 that now sits at 7 in the loaded list gives 7.
                    int newPlaylistIndex = servicePlaylist.getCurrentIndex();

                    if (newPlaylistIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(newPlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();

                        if (currentAudioItem != null) {
                            newPlaylistIndex = loadedPlaylist.indexOf(currentAudioItem);

                            if (newPlaylistIndex == -1) {
                                newPlaylistIndex = loadedPlaylist.indexOfSource(currentAudioItem.source);
                            }
                        } else {
                            newPlaylistIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(newPlaylistIndex)) {
                        loadedPlaylist.setCurrentIndex(newPlaylistIndex);
                    }
                }

                // The loaded list takes the service's player state, then replaces the service's
                // list with the start position reset.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Delegates to TimeFormatter, the same formatter updateControls uses, so broadcasts and the
     * poller show times alike.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private static boolean shouldRefreshOnPlay() {
        return true;
    }

    private static boolean shouldLogProgress() {
        return false;
    }

    private static boolean shouldLogNowPlaying() {
        return true;
    }

    private static boolean isRestartRequired() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles every playlist row with the cache service off the UI thread, reading the
     * activity's fields directly; activity must be assigned before execute. It returns whether any
     * cache entry changed.
     */
    final class CacheStateTask extends AsyncTask {
        Audio239188 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean itemChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run.
                boolean cachedFilesEnabled = CacheSettings.isEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = null;

                    // When the service plays another list the current item is AudioItem.empty(),
                    // so no row counts as current.
                    if (isPlaylistActive) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }

                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String path = item.source;

                            // isSameItem against the service's current item marks the row being
                            // played.
                            boolean isCurrentItem = item.isSameItem(currentAudioItem);

                            // Only entries the cache service has loaded are reconciled.
                            if (activity.audioCacheService.isLoaded(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);

                                // A saved entry whose file is gone, or whose caching is disabled,
                                // is marked unsaved.
                                if (cacheItem.saved) {
                                    boolean isCached = cachedFilesEnabled && Audio239188.isCachedFile(activity, path);

                                    if (!isCached) {
                                        activity.audioCacheService.setSaved(path, false);
                                        itemChanged = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry becomes saved when its file
                                    // exists, and is reset to READY otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = cachedFilesEnabled && Audio239188.isCachedFile(activity, path);

                                        if (isCached) {
                                            activity.audioCacheService.setSaved(path, true);
                                        } else {
                                            activity.audioCacheService.setStatus(path, CacheItem.CacheState.READY);
                                        }

                                        itemChanged = true;
                                    }
                                }

                                // cacheState is the value read before the status changes above, so
                                // the checks below see the entry as it was at the start of this
                                // row.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries are started when auto-download is on.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.source);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistActive || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }

                            // The current row's status follows the service; if it is neither
                            // playing nor paused, nothing changes and no redraw is asked for.
                            if (isPlaylistActive && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                } else {
                                    // continue skips setting the change flag for this row.
                                    continue;
                                }

                                itemChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the saved and downloaded checks run, and unchanged
                    // entries skip the change flag with continue.
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String path = item.source;

                            if (activity.audioCacheService.isLoaded(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);

                                if (cacheItem.saved) {
                                    boolean isCached = cachedFilesEnabled && Audio239188.isCachedFile(activity, path);

                                    if (!isCached) {
                                        activity.audioCacheService.setSaved(path, false);
                                    } else {
                                        // An intact saved entry needs nothing.
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = cachedFilesEnabled && Audio239188.isCachedFile(activity, path);

                                        if (isCached) {
                                            activity.audioCacheService.setSaved(path, true);
                                        } else {
                                            activity.audioCacheService.setStatus(path, CacheItem.CacheState.READY);
                                        }
                                    } else {
                                        // Entries neither saved nor downloaded are left alone.
                                        continue;
                                    }
                                }

                                itemChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(itemChanged);
        }

        /**
         * Rows are rebound only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object itemChanged) {
            // doInBackground returns a Boolean on every path, so this cast holds.
            Boolean changed = (Boolean) itemChanged;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * False without the cache service or with a null or empty path; otherwise true when the
     * service's file for that path exists.
     */
    private static boolean isCachedFile(Audio239188 activity, String path) {
        return (activity.audioCacheService != null && path != null && path.length() > 0 &&
                new File(activity.audioCacheService.getPath(path)).exists());
    }

    /**
     * Receives the stream metadata result for one item and forwards a success to showTrackInfo.
     */
    static final class TrackInfoResultListener implements MetadataFetchTask.ResultListener
    {
        final Audio239188 activity;
        final AudioItem item;

        TrackInfoResultListener(Audio239188 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * showTrackInfo posts its work to the activity's handler, so this may run on any thread.
         */
        @Override
        public final void onSuccess(StreamMetadata result)
        {
            activity.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String metadataUrl, int status)
        {
            // Only these two statuses record the URL on the activity. Other codes are ignored.
            if (status==MetadataFetchTask.ERROR_NOT_SHOUTCAST ||
                status==MetadataFetchTask.ERROR_NO_STATUS_PAGE) activity.lastInfoUrl = metadataUrl;
        }

    }

    /**
     * Fills the info fields from file or asset tags for one item, then shows the info dialog.
     * applyTrackInfo copies the artist, album and year into the item itself, so a later share of
     * that row includes them; for example, artist "Reader" makes the share text start "Genesis
     * (Reader)".
     */
    static final class TrackInfoMetadataCallback implements MetadataCallback
    {
        final Audio239188 activity;
        final AudioItem item;

        TrackInfoMetadataCallback(Audio239188 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(final TrackMetadata metadata)
        {
            // The progress dialog is removed first; artist, album and year must be set before
            // applyTrackInfo, which reads them.
            activity.removeDialog(GETTING_TRACK_INFO);
            activity.clearTrackInfo();
            activity.trackInfoTitle = item.title;
            if (metadata!=null)
            {
                activity.trackInfoArtist = metadata.artist;
                activity.trackInfoAlbum = metadata.album;
                activity.trackInfoYear = metadata.year;
            }
            else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.applyTrackInfo();
            activity.showingTrackInfo = true;
            // Refreshes an info dialog that already exists; showDialog below refreshes again
            // through onPrepareDialog.
            activity.refreshTrackInfoViews();
            activity.showDialog(SHOW_TRACK_INFO_DIALOG);
            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }

    }

    /**
     * Gives the same fields as a null-metadata callback. Only the analytics label differs, and
     * the views are refreshed before the fields are set.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        final Audio239188 activity;
        final AudioItem item;

        TrackInfoErrorRunnable(Audio239188 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(GETTING_TRACK_INFO);
            activity.clearTrackInfo();
            activity.refreshTrackInfoViews();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // Writes the empty tags to the item as well, replacing any tags an earlier fetch
            // stored there.
            activity.applyTrackInfo();
            activity.showingTrackInfo = true;
            activity.showDialog(SHOW_TRACK_INFO_DIALOG);
            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }

    }

    /**
     * Closes the progress dialog and shows an error toast when there was no item to fetch info
     * for.
     */
    final class TrackInfoFailureRunnable implements Runnable
    {
        final Audio239188 activity;

        TrackInfoFailureRunnable(Audio239188 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
