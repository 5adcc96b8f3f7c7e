/*
 * Runs an audio playlist screen: a track list with play, pause, stop, previous, next, shuffle and
 * repeat controls, a seek bar and time labels. Playback runs in AudioService, driven by intents
 * and read through a bound reference, while AudioCacheService handles downloads and cache status.
 * Both services are bound in onStart and released in onStop, together with four local broadcast
 * receivers that feed service, cache, ringtone and playlist-manager events back to the views. The
 * playlist is built from resource arrays, or loaded, expanded and saved by
 * Audio239900_PlaylistManager, whose broadcasts replace it. Shuffle and repeat choices persist in
 * shared preferences, and a per-row context menu offers track info, sharing, system sounds and
 * downloads.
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
 * Acts as the click listener of every transport button and as the adapter's callbacks. Row taps
 * arrive in onTrackSelected and long presses in populateContextMenu, and the chosen entry comes
 * back through onContextItemSelected.
 */
public class Audio239900 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Views are cached on first lookup. seekBar is looked up again on each refreshPlaybackUi, and
     * onStop drops seekBar and titleView so they are fetched anew after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Set in onCreateOptionsMenu only when refreshAvailable is true, otherwise null; the refresh
     * indicator expands or collapses this item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh indicator made before the options menu existed.
     * onCreateOptionsMenu replays it, and it is kept across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean startProgressPending;
    /**
     * Decides whether the refresh item stays in the menu. onCreate sets it from playlistExpandable
     * on a fresh start and restores it from the saved state afterwards.
     */
    private boolean refreshAvailable;
    /**
     * True when the track resources describe a playlist the manager can expand; it enables saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Can be swapped for the service's own Playlist object in onServiceConnected when both
     * describe the same playlist, so index and state changes made by the service show up directly
     * in this list.
     */
    private Playlist playlist;
    /**
     * Nothing in this class assigns it after the initial -1; it is only handed to
     * NowPlayingFormatter.getTitle for the share fallback text.
     */
    int currentTrackIndex = -1;
    /**
     * Taken from the binder on connection. It is not cleared on disconnect or in onStop, only in
     * onDestroy, so every use checks it for null.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;

    private AudioCacheService audioCacheService;
    /**
     * Takes bindService's return value, so it is true as soon as the bind is accepted, before
     * onServiceConnected runs; onStop unbinds on it.
     */
    private boolean cacheBound;
    private CacheStatusTask cacheStatusTask;

    // these variables are only used during track info dialog display
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // this variable is only used during track info operations
    AudioItem pendingAudioItem;

    // this variable is only used during track info operations
    TrackInfoTask pendingTask;

    /**
     * Inflated once by onCreateDialog(2). updateTheControls fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel. It is saved so that a
     * recreated activity loads the playlist with maxAge 0.
     */
    boolean showingTrackInfo;
    /**
     * hasNewInfo compares a live stream's source with this value; on a match no metadata is
     * fetched and the dialog is shown from the item alone. It is saved and restored with the
     * instance state.
     */
    volatile String lastInvalidInfoUrl;

    /**
     * Holds the sound type of a set-as-sound request that is waiting for a permission (1 ringtone,
     * 2 notification, 3 alarm); -1 means no request is pending.
     */
    private int pendingPermissionCode = -1;
    /**
     * Holds the playlist row of that same pending request. It is reset to -1 together with
     * pendingPermissionCode on every outcome.
     */
    private int pendingMediaType = -1;
    private boolean retainingInstance;
    private CacheStatusTask cacheTask;
    /**
     * Reused by showToast so that a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast;

    /**
     * Tint for the active controls until applyColors replaces it from the toolbar theme or a
     * caller's color. secondaryColor is derived from it for the inactive shuffle and repeat
     * indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested covers the gap between
     * bindService and that callback, so onStart and playTrackAt do not bind twice, and onStop
     * unbinds if either flag is set.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private ServiceConnection audioServiceConnection;

    // context menu features
    private boolean ringtoneAllowed;
    /**
     * The ringtoneAllowed to shareAllowed flags gate both the context-menu entries and their
     * handlers in onContextItemSelected. The constructor sets only shareAllowed and
     * shareMenuEnabled, so the ringtone, notification and alarm entries stay off unless something
     * else sets them.
     */
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuEnabled;

    /**
     * The expanded action view of the refresh item serves as the progress indicator. Before
     * onCreateOptionsMenu has stored the item, only the pending flag is set, so the indicator
     * starts once the menu exists.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Clears the pending flag even when there is no item, so a start requested before the menu
     * existed is dropped rather than replayed later.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    private ServiceConnection cacheServiceConnection;

    /**
     * The four receivers are created and registered in onStart only when null, and are
     * unregistered and nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Flipped on each BlinkTimer tick. True means the tick shows the time; false means it hides
     * it.
     */
    private boolean blinkState;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the track
     * info steps, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * While this playlist is paused the elapsed time blinks. Each tick sets currentTimeView
     * visible or invisible from blinkState and then inverts the flag, so two ticks make one blink.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    private static boolean enabled = true;

    // display rotation when the activity was created
    private int initialRotation = -1;

    // track to play once the service is bound
    private int pendingTrackIndex = -1;

    // play the first track once the service is bound
    private boolean pendingAutoPlay;

    // use this to keep track of the status/title when the screen is rotated
    private String statusText;

    /**
     * Static, so one state object is shared by every instance of this activity; checkActivityState
     * passes it this activity and the value "none".
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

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
        return getString(R.string.Audio239900_activity_title);
    }

    // set activity layout
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Both ServiceConnections are built here so they exist before onStart first binds; the same
     * objects must be passed to unbindService in onStop.
     */
    public Audio239900() {
        shareMenuEnabled = true;
        shareAllowed = true;
        serviceBound = false;
        bindRequested = false;
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // get() on serviceReference can return null, which the null checks below and
                // throughout the class allow for.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                // The controls are redrawn first so they show the service's state before any
                // playlist is handed over.
                refreshPlaybackUi();

                // blink the current time if this playlist is paused
                if (audioService != null &&
                        isPlayingPlaylist() &&
                        audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                // There are three cases. A service with no playlist, or an empty one, receives
                // this one. A service on the same playlist keeps its own object, which this
                // activity and its adapter then adopt. A service on a different playlist is left
                // playing it by this block.
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        // Update playlist adapter to ensure same object is shared
                        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // pendingTrackIndex comes from the AutoPlayTrack intent extra. The track
                    // starts only when the service is stopped or is paused on another playlist. If
                    // the service is playing, or is paused on this playlist, the request is
                    // dropped, so reopening the screen does not restart a track. Both pending
                    // values are cleared either way, so the request runs at most once.
                    if (pendingTrackIndex >= 0) {
                        // start playing the requested track, unless this playlist already plays
                        // or is paused
                        if (audioService.isStopped() || (audioService.isPaused()
                                && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrackAt(pendingTrackIndex);
                        }
                        pendingTrackIndex = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        // start playing the first track
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }

                // The indicators are refreshed from the saved preferences after the playlist sync
                // above.
                updateShuffleButton(getShuffleMode());
                updateRepeatButton(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its old reference until onDestroy.
                serviceBound = false;
            }
        };
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The shared cache file name is set first, and only then is the activity-specific
                // file passed to mergeAndDeleteCache.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteCache("Audio239900_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Clearing cacheBound lets the next onStart start and bind the cache service
                // again.
                cacheBound = false;
                cacheTask = null;
            }
        };
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set the activity title
        setActivityTitle(R.string.Audio239900_activity_title);

        // inflate the music controls
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // findViewById returns null when the layout has no stub with this id; the button lookups
        // below then find nothing and set no listeners.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout should keep its ID.
            stub.setInflatedId(View.NO_ID);
            View layout = null;
            layout = stub.inflate();
            // A null result from inflate() is handled by hiding the stub.
            if (layout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is optional in the layout, so every listener is set only after a non-null
        // lookup. All of them report to onClick, which dispatches on the view id.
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.stop);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // configure the playlist view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // which spares a full relayout on each notifyDataSetChanged.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Becomes true when the saved state held an item whose track info was still being fetched.
        boolean gettingTrackInfo = false;

        // restore the saved instance state
        if (savedInstanceState != null) {
            // The keys match those written in onSaveInstanceState; a missing key yields false,
            // null or the given default.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title line as it was before recreation, including an error text or the
            // no-track placeholder.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Restored so that a permission result or the settings-screen result can still finish
            // the request in the new instance.
            pendingPermissionCode = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingMediaType = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        // get the intent sent by the notification launcher
        final Intent intent = getIntent();
        // Extras are read only on a fresh start. After recreation the intent is the same one, and
        // reading it again would replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing in this class sets pendingAutoPlay to true, so only pendingTrackIndex can
        // trigger playback once the service connects.
        pendingAutoPlay = false;

        // While the manager is busy, no new load is started; its broadcast to
        // PlaylistManagerReceiver supplies the playlist later. Expandability is still computed on
        // a fresh start so that the refresh item appears.
        final boolean loadingOrExpanding = Audio239900_PlaylistManager.isLoadingOrExpanding(this);
        if (loadingOrExpanding) {
            // we need to know if the playlist can be refreshed even though no playlist is loaded now
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio239900_track_types,
                        R.array.Audio239900_track_files);
                refreshAvailable = playlistExpandable;
            }
            // Only expanding, not loading, shows the refresh indicator.
            if (Audio239900_PlaylistManager.isExpanding(this)) {
                // start the refresh indicator
                startRefreshIndicator();
            }
        } else {
            // Expandable playlists are never built here. They come from the manager through
            // loadPlaylist, whose result arrives as a broadcast.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio239900_track_types,
                    R.array.Audio239900_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;

                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; the value travels as the
                // MAX_AGE_MILLISECS extra.
                final long oneDay = 24 * 60 * 60 * 1000;

                long maxAge = oneDay;

                // if showing the track info is pending, override the update schedule
                if (gettingTrackInfo || showingTrackInfo) {
                    // Zero is sent instead whenever a track info fetch or dialog was active at
                    // save time.
                    maxAge = 0;
                }

                // load the saved playlist if it is not older than maxAge
                loadPlaylist(maxAge);
            } else {
                // load the static playlist with an array of tracks
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The id string equals the one requestPlaylistExpand uses. The modes come from the
                // preferences, so a rebuilt list matches the saved shuffle and repeat choices.
                expander.id = "Audio239900/playlist_351664_214224_239900";
                final Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio239900_track_files,
                        R.array.Audio239900_track_titles,
                        R.array.Audio239900_track_descriptions,
                        R.array.Audio239900_track_types
                );
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                // A static playlist is complete at once, so the view is filled right away with no
                // manager round trip.
                playlist = tracks.build();

                // load the playlist into the recycler view
                refreshPlaylistView();
            }
        }

        // Set the volume control stream type to this activity's stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach an ad layout to the activity
        final LinearLayout attachPoint = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, attachPoint, AdConfig.AdPlacement.CONTENT);

        // remember the display rotation
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is only recorded here.
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 asks applyColors to take the primary color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * With primary -1, the active color of the toolbar theme is used, and the field keeps its
     * earlier value when the theme attribute resolves to 0. Any other value is used as given.
     * secondaryColor equals primaryColor unless the theme supplies an inactive variant derived
     * from it.
     */
    private void applyColors(int primary) {
        if (primary == -1) {
            final int attr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, attr));
            }
        } else {
            primaryColor = primary;
        }
        secondaryColor = primaryColor;
        final int attr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, attr), primaryColor);
        }

        // Play, pause, previous, next and the title and time texts get the primary color. Shuffle
        // and repeat start with the secondary color, and updateShuffleButton and
        // updateRepeatButton retint them by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A background of -1 leaves the transport bar's color unchanged. The control color goes on to
     * applyColors(int), where -1 again means the theme color.
     */
    @Override
    protected final void applyColors(final int backgroundColor, final int controlColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout transportLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (transportLayout != null) {
                transportLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(controlColor);
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a preference change made elsewhere applies when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the service so our methods can be called from this activity
        if (!serviceBound && !bindRequested) {
            // Binding happens at most once per start. The intent carries the START action and
            // player type 0, and BIND_AUTO_CREATE creates the service if it is not running.
            bindRequested = true;

            final Intent service = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START",
                    null, this, AudioService.class);
            service.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create a local receiver to monitor the service state
        if (audioServiceReceiver == null) {
            // Service state, now-playing text, position, track and error broadcasts all go to
            // AudioServiceReceiver, which ignores them unless the service plays this playlist.
            final IntentFilter intentFilter = new IntentFilter(
                    "com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Create a local receiver to monitor the set ringtone service
        if (setRingtoneReceiver == null) {
            // Ringtone results arrive here; SetRingtoneReceiver takes no action on either of them.
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create a local receiver to monitor the playlist manager service
        if (playlistManagerReceiver == null) {
            // The playlist manager's loaded, not-loaded, saved, expanded and error results drive
            // PlaylistManagerReceiver.
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheBound) {
            final Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound records whether the bind was accepted, not whether the connection has
            // arrived.
            cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Every cache broadcast redraws the whole list.
        if (audioCacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // audioService is not cleared in onStop, so after a restart this call can read the
        // previous reference before the new connection arrives. onServiceConnected redraws again
        // once it does.
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists are refreshed. An EXPANDED status triggers a new expansion and
     * skips the load, SAVED loads the saved file with a one-day limit, and any other status leaves
     * the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // refresh the playlist because it may have expired since the activity was stopped
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio239900_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                final long oneDay = 24 * 60 * 60 * 1000;
                loadPlaylist(oneDay);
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
        // The scroll position and playlist state are written on every pause, so
        // refreshPlaylistView can restore them next time.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Attach an ad layout to the activity
        final LinearLayout attachPoint = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, attachPoint, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Saving is skipped while the manager is already saving or expanding, so a second save request
     * is not started on top of it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist when the activity is no longer visible
        if (playlistExpandable) {
            if (!Audio239900_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // stop the cache status updates
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding also covers a bind still in progress, because bindService registered the
        // connection when it was called.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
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

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // ensure we don't leave leak any activity reference
        titleView = null;
        seekBar = null;

        // Stopping here also clears any pending start, so a stopped screen does not restart the
        // indicator from an old request.
        stopRefreshIndicator();
    }


    @Override
    protected void onDestroy() {
        // A running track info task is cancelled before the activity goes, and the pending item is
        // dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;

        // ensure we don't leave leak any activity reference
        audioService = null;

        // Stops the timer so it no longer toggles the time view.
        if (blinkHelper != null) blinkHelper.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is recreated for a configuration change, and cleared again in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending, so onCreate can tell that a fetch was
        // interrupted.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastInvalidInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // store the scroll position before losing the view
        if (showingTrackInfo && trackInfoView != null) {
            // The dialog view is rebuilt on recreation, so its scroll offset must be read now;
            // updateTheControls scrolls back to it.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        // true if refresh indicator is supposed to start if the refresh menu item is not ready
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        // true if the refresh action should be shown
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        // true if this activity can refresh the playlist
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingPermissionCode);
        outState.putInt("PendingPermissionTrack", pendingMediaType);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Before the service starts, the manager receives through its static setter an empty template
     * playlist with this screen's id, modes and owner class. The extras pass the four resource
     * array ids and the file name Audio239900_playlist.json, and SAVE_AFTER_EXPANDING is set to
     * true.
     */
    private void requestPlaylistExpand() {
        final Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio239900_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio239900/playlist_351664_214224_239900";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio239900_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239900_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239900_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239900_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239900_track_types);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239900_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The expanded list comes back as a PLAYLIST_EXPANDED broadcast, which also stops the
        // indicator started below.
        startService(intent);

        // update the refresh indicator
        startRefreshIndicator();
    }


    /**
     * Nothing happens before onCreate has found the RecyclerView.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        // The adapter is created once; later calls only hand it the new playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio239900));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is written by savePlaylistPosition into the same activity-private preferences,
        // and is 0 when it was never saved.
        final SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // scroll the list to the last saved position
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // start a pending track if the service is stopped or paused on another playlist
        if (playlist != null && audioService != null) {
            // Without a bound service, the pending request is left for onServiceConnected. The
            // same rule applies there: playback starts only when the service is stopped or is
            // paused on another playlist.
            if (pendingTrackIndex >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    // start playing the requested track
                    playTrackAt(pendingTrackIndex);
                }
                pendingTrackIndex = -1;
            } else if (pendingAutoPlay) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    // start playing the first track
                    playTrackAt(0);
                }
            } else {
                // With nothing pending, pendingAutoPlay is left untouched.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onTrackSelected(final int position) {
        // A negative position, such as RecyclerView.NO_POSITION, selects nothing.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getString(R.string.Audio239900_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239900");
    }


    /**
     * The playlist's current index moves even when no service is bound, so the row is marked. The
     * item is read from the adapter, and a null item ends the call before the service is touched.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // startPosition 0 and resume off; the track to play is given only by the TRACK_INDEX
            // extra of the play intent.
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            // The play intent's TRACK_INDEX picks the track within the playlist just handed over.
            final Intent play = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            play.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
            startService(play);

            // Nulling titleView makes refreshPlaybackUi replace the title with the service's
            // now-playing text.
            titleView = null;

            // bind to the service so our methods can be called from this activity
            if (!serviceBound) {
                // When unbound, the play intent itself is used to bind, and onServiceConnected
                // redraws on arrival; when already bound, the controls are redrawn right away.
                bindRequested = true;
                bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // update the controls only if the service is already bound
                refreshPlaybackUi();
            }
        }
    }

    /**
     * A named preferences file rather than the activity's own, so any screen that opens this name
     * shares the shuffle and repeat choices.
     */
    private SharedPreferences getAudioPreferences() {
        final SharedPreferences preferences = getSharedPreferences(
                "com.example.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);
        return preferences;
    }


    /**
     * The service, the local playlist, the indicator and the stored REPEAT_MODE all receive the
     * new mode, and commit writes it synchronously. The menu passes a null message, so only the
     * repeat button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
        // update the service and persist the repeat choice
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatButton(mode);

        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Choosing SHUFFLE reorders the local playlist at once, while SEQUENTIAL only changes the flag
     * here. The service's playlist is shuffled separately only when hasSameItems does not match it
     * with the local one, so a list already shuffled above is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                final boolean isSamePlaylist = playlist != null ? servicePlaylist.hasSameItems(playlist) : false;
                if (!isSamePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(mode);

        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE as the enum name, which getShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode is kept as its enum name and restored with valueOf, defaulting to OFF when the key
     * is missing. The playlist, service and OFF fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // get the last repeat mode from the preferences
            mode = Playlist.RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // if preferences are not available get the playlist repeat mode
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
     * Uses the same scheme as getRepeatMode, keyed PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // get the last shuffle mode from the preferences
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // if preferences are not available get the playlist shuffle mode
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


    private void savePlaylistPosition() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION (-1) occurs when no row is fully visible or the list is empty. 0 is stored
        // instead, so the scroll on restore stays in range.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        final SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putInt("listIndex", listIndex);
                // The playlist's player state and current index are stored alongside it when a
                // playlist exists.
                if (playlist != null) {
                    e.putString("playerState", playlist.playerState.name());
                    e.putInt("currentTrack", playlist.getCurrentIndex());
                }
                e.commit();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed when sharing is off.
        if (shareMenuEnabled) {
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

        // The refresh item is stored for the indicator, and a start requested before the menu
        // existed is replayed now.
        if (refreshAvailable) {
            // store the refresh menu item for the progress indicator
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            // remove the items
            menu.removeItem(R.id.refresh);
        }

        // The superclass adds its common items and decides the return value.
        return super.addCommonMenuItems(inflater, menu);
    }


    /**
     * Runs each time the menu opens, so the checked radio items always follow the stored
     * preferences. SEQUENTIAL checks the off item and any other shuffle mode the on item. For
     * repeat, OFF or any mode not listed checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode selection = getShuffleMode();
                item = subMenu.findItem(selection == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode selection = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (selection) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean wasHandled = false;
        switch (item.getItemId()) {
            // Stop is sent to the service as an intent, not called directly.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                wasHandled = true;
                break;
            case R.id.share:
                // The text is chosen in this order: first the service's now-playing title unless
                // it is the no_track placeholder, with a URL source appended; then the local
                // current item through buildShareText; then NowPlayingFormatter's title. With
                // title "T" and URL source S, the first path yields the listening_to text for "T",
                // a space, then S.
                String sendText = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String loadedTitle = audioService.getNowPlayingText();
                    if (loadedTitle != null && loadedTitle.length() > 0) {
                        if (!loadedTitle.equals(getString(R.string.no_track))) {
                            sendText = getString(R.string.listening_to, loadedTitle);
                        }
                    }
                    final AudioItem loadedItem = audioService.getCurrentItem();
                    if (loadedItem != null) {
                        if (loadedItem.isUrl()) {
                            if (sendText.length() > 0) {
                                sendText += " ";
                            }
                            sendText += loadedItem.source;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sendText = buildShareText(playlist.getCurrentItem());
                }

                if (sendText.length() == 0) {
                    sendText = getString(R.string.listening_to,
                            NowPlayingFormatter.getTitle(this, currentTrackIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, sendText);
                startActivity(intent);
                wasHandled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, because the expansion replaces the list.
                savePlaylistPosition();
                requestPlaylistExpand();

                getEventName();
                getString(R.string.Audio239900_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239900");
                Analytics.logEvent("Audio", "Refresh", null);
                wasHandled = true;
                break;
            // The shuffle items leave wasHandled false, so the superclass also receives them. The
            // repeat items count as handled only when a playlist exists.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                }
                break;
            case R.id.goto_current_track:
                // Always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;
        }
        return wasHandled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service's playlist is the same playlist as this one; most control updates
     * depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    @Override
    public final void populateContextMenu(ContextMenu menu, final int position) {
        // No playlist, or an out-of-range row, gives an empty menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Each entry's group id names the action and its item id is the row, which
            // onContextItemSelected decodes. The info entry requires an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed) {
            // The ringtone entry also requires telephony hardware.
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
        // cancelled while queued or downloading (13) and deleted from it once there (19).
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // When the cache service is not bound, an empty CacheItem stands in, and its saved
            // flag and state pick the entries as they would for a real one.
            final CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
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

    /**
     * Reads the group id as the action and the item id as the row set by onCreateContextMenu. Item
     * id -1 and unknown groups go to the superclass. Groups 11 to 19 are handled here too.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 names no row, so the item is passed on unchanged.
        final int rowIndex = item.getItemId();
        if (rowIndex == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
            // Setting a sound needs both WRITE_SETTINGS and storage access. With settings access,
            // the storage check follows at once; otherwise the user is sent to the settings screen
            // and onActivityResult continues the request.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, rowIndex);
                    } else {
                        requestWriteSettingsPermission(1, rowIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, rowIndex);
                    } else {
                        requestWriteSettingsPermission(2, rowIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, rowIndex);
                    } else {
                        requestWriteSettingsPermission(3, rowIndex);
                    }
                }
                break;
            // The shared text for a row comes from buildShareText, with the NowPlayingFormatter
            // fallback when it is empty. The failure toasts tell whether the item or the playlist
            // was missing.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem autoItem = playlist.getItem(rowIndex);
                        if (autoItem != null) {
                            String sendText = buildShareText(autoItem);

                            if (sendText.length() == 0) {
                                sendText = getString(R.string.listening_to,
                                        NowPlayingFormatter.getTitle(this, currentTrackIndex));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, sendText);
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
            // pendingAudioItem must be set before showDialog(3), because onPrepareDialog reads it
            // there to choose and start the fetch task.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // the dialog starts the track info task
                        pendingAudioItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // The play intent carries the row, player type 0, the playlist id, the manager's
            // action prefix, the title and a PendingIntent for a manager load of
            // Audio239900_playlist.json. Wrapped in its own PendingIntent, it goes to the cache
            // service with the download request.
            case 11:
                // download the track and play it when done
                if (playlist != null) {
                    final AudioItem autoItem = playlist.getItem(rowIndex);
                    if (autoItem != null && autoItem.isDownloadable() && !autoItem.type.isLiveStream()) {
                        // Separate request codes keep the two PendingIntents apart. PendingIntent
                        // matching ignores extras, so a shared code without FLAG_UPDATE_CURRENT
                        // would return the existing intent with its old extras. Both are
                        // immutable, as Android 12 and later require a mutability flag.
                        final int requestCode = RequestCodes.next();
                        // FLAG_IMMUTABLE exists only from API 23, so older releases pass 0.
                        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                        final Playlist currentPlaylist = playlist;
                        final String title = autoItem.title;
                        final Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", rowIndex);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio239900_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio239900_PlaylistManager.createLoadIntent(this,
                                "Audio239900_playlist.json");
                        // A separate RequestCodes.next() call gives the load PendingIntent a code
                        // apart from the play one.
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly. Otherwise the
                            // service is started with a DOWNLOAD intent carrying the same source,
                            // AUTOPLAY true and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(autoItem.source, false, true, pendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                        autoItem.source);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio239900_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239900");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without playback, using the same two routes with AUTOPLAY false and no
            // PendingIntent.
            case 12:
                // download the track
                if (playlist != null) {
                    final AudioItem autoItem = playlist.getItem(rowIndex);
                    if (autoItem != null && autoItem.isDownloadable() && !autoItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(autoItem.source);
                        } else {
                            final Intent downloadIntent = new Intent(
                                    "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                    autoItem.source);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13:
                // cancel the download
                if (playlist != null && audioCacheService != null) {
                    final AudioItem autoItem = playlist.getItem(rowIndex);
                    if (autoItem != null) {
                        audioCacheService.cancelDownload(autoItem.source);
                    }
                }
                break;
            // Groups 14 and 15 both play the row the same way a tap does.
            case 14:
                playTrackAt(rowIndex);

                getEventName();
                getString(R.string.Audio239900_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239900");
                break;
            case 15:
                playTrackAt(rowIndex);

                getEventName();
                getString(R.string.Audio239900_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239900");
                break;
            // Pause and stop act only when the row is the service's current track on this
            // playlist; otherwise the entry does nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track, the player seeks to 0 and the cache's stored position is
            // reset. For any other row, only the stored position is reset, which needs the cache
            // service. The list is redrawn only if one of these ran.
            case 18:
                // restart the track from the beginning
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getSource(rowIndex), 0);
                        }
                        restarted = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getSource(rowIndex), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        // dispatch a change event
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion goes directly to a bound cache service, or otherwise through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    final AudioItem autoItem = playlist.getItem(rowIndex);
                    if (autoItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(autoItem.source);
                        } else {
                            final Intent deleteIntent = new Intent(
                                    "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                    autoItem.source);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group returns true even when its guard skipped the action, so the
        // superclass never sees these ids.
        return true;
    }

    /**
     * The storage permission request uses the sound type itself as its request code, so
     * onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and alarm and
     * reads the row from pendingMediaType. When a rationale is due, the request waits for the
     * dialog's OK button; the negative button or dismissing clears the pending request.
     */
    private void setAsSoundWithPermission(int soundType, int rowIndex) {
        pendingPermissionCode = soundType;
        pendingMediaType = rowIndex;

        // check if we have file write permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // check if we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation before requesting the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio239900.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingMediaType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingMediaType = -1;
                            }
                        });
            } else {
                // no explanation needed; request the permission
                ActivityCompat.requestPermissions(Audio239900.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);

                // result of the request is returned to the
                // {@link android.app.Activity#onRequestPermissionsResult(int, String[], int[])}
                // callback method.
            }
        } else {
            // permission has already been granted
            switch (soundType) {
                // With permission already granted, the sound is set at once and the pending values
                // are cleared.
                case 1:
                    setRingtoneOrSound(rowIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(rowIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingMediaType = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener canceller) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(canceller)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Any code other than 1 to 3 belongs to the superclass. The pending values are cleared
        // afterwards in every case, whether granted or not.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingMediaType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingMediaType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingMediaType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingMediaType = -1;
    }

    /**
     * Opens the write-settings screen for this package with request code 50, which
     * onActivityResult checks before continuing the pending sound request.
     */
    private void requestWriteSettingsPermission(int pin, int rowIndex) {
        pendingPermissionCode = pin;
        pendingMediaType = rowIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingMediaType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingMediaType = -1;
                    }
                });
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install, so true is returned;
     * Settings.System.canWrite exists from that level on.
     */
    private boolean canWriteSettings() {
        boolean retval = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }
        return retval;
    }

    /**
     * Blanks the track-info fields before a fetch's result fills them.
     */
    void stopOpenTrackInfoAnimation() {
        // Empty strings make updateTheControls hide every optional section and fall back to
        // track_has_no_title for the title.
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
    void showTrackInfoControls() {
        // Clearing pendingTask and pendingAudioItem means onSaveInstanceState no longer stores the
        // item, so a recreated activity does not start the fetch again.
        if (pendingAudioItem != null) {
            pendingAudioItem.artist = trackInfoArtist;
            pendingAudioItem.album = trackInfoAlbum;
            pendingAudioItem.year = trackInfoYear;
        }
        pendingTask = null;
        pendingAudioItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void updateTheControls() {
        // Does nothing unless the info dialog is meant to be showing and its view exists.
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView;
            View headerView;
            View dividerView;
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Artist, album, year, trackInfoShoutcast and description each have a heading, a
            // divider and a text view. All three are shown only when the field is non-empty and
            // are GONE otherwise, so empty sections take no space.
            headerView = trackInfoView.findViewById(R.id.artist_heading);
            dividerView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.album_heading);
            dividerView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.year_heading);
            dividerView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.description_heading);
            dividerView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // restore scroll position
                    final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted because the dialog has not been laid out yet; a scroll applied
                        // before layout has no content height and stays at the top.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A null source never counts as new, and neither does a source equal to lastInvalidInfoUrl.
     */
    private boolean hasNewInfo(final String url) {
        return url != null && !url.equals(lastInvalidInfoUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Managed dialogs are created once per id, and trackInfoView is kept so that later
            // prepares and saves reach the same views. OK and cancel end the showing state, which
            // stops updateTheControls from touching it.
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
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
            case 3:
                // Shows indeterminate progress while the track info is fetched. Cancelling stops
                // the task and removes the dialog, so the next showDialog(3) creates it afresh; if
                // no task is running, the cancel does nothing more.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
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

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                updateTheControls();
                break;
            case 3: {
                // For live streams, when hasNewInfo finds nothing new for the source, the dialog
                // opens from the item alone. Otherwise a MetadataFetchTask reads the stream's
                // metadata and reports to the listener.
                final AudioItem audioItem = pendingAudioItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (!hasNewInfo(audioItem.source)) {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        } else {
                            pendingAudioItem = audioItem;
                            final MetadataFetchTask task = new MetadataFetchTask(new Audio239900_TrackInfoResultListener(this, audioItem));
                            pendingTask = task;
                            task.execute(new String[]{audioItem.source});
                        }
                    } else {
                        // get the track info on a file or asset
                        pendingAudioItem = audioItem;
                        // Assets are opened with the playlist folder in front: folder "audio" and
                        // source "a.mp3" open "audio/a.mp3". A null or empty folder uses the
                        // source as it is.
                        if (audioItem.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(new Audio239900_TrackInfoMetadataCallback(this, audioItem));
                            pendingTask = task;
                            try {
                                // prefix the asset with the playlist folder
                                String assetFile = audioItem.source;
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetFile = folder + "/" + assetFile;
                                }

                                // get an asset file descriptor
                                final AssetFileDescriptor descriptor =
                                        getAssets().openFd(assetFile);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // An asset that cannot be opened still shows the dialog, with what
                                // the item itself says. It is posted so that it runs after this
                                // prepare call returns.
                                if (handler != null) {
                                    handler.post(new Audio239900_TrackInfoFallbackRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Any other item is treated as a file path and read by FileInfoTask.
                            final FileInfoTask task = new FileInfoTask(new Audio239900_TrackInfoMetadataCallback(this, audioItem));
                            pendingTask = task;
                            task.execute(new String[]{audioItem.source});
                        }
                    }
                } else {
                    // Without an item, the error runnable is posted in the same way as the
                    // fallback, and the failure is logged.
                    if (handler != null) {
                        handler.post(new Audio239900_UnableToGetTrackInfoRunnable(this));
                    }

                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * The pending fields are cleared at once, so the task no longer counts as running. The dialog
     * work is posted, so removeDialog(3) runs after any showDialog(3) that is still preparing.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata info) {
        pendingTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // StreamMetadata.empty() is compared by reference, so only that value or null
                    // counts as no metadata.
                    if (info == null || info == StreamMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a song title, the text is the item title, two line separators and
                        // the song: "Radio" and "Song" give Radio, an empty line, then Song.
                        final String nl = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // trackInfoShoutcast lists, one per line, online or offline (a non-zero
                        // streamStatus means online), then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast =
                                getString(info.streamStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + nl +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    }
                    // Stream metadata never fills artist, album or year, so those sections are
                    // hidden; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label follows hasNewInfo for the item's source.
                    if (hasNewInfo(audioItem.source)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // On return from the settings screen, granted access with a pending request continues
            // to the storage step, while refused access clears the pending values. super runs for
            // every code.
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingMediaType != -1) {
                        setAsSoundWithPermission(pendingPermissionCode, pendingMediaType);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingMediaType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Telephony is assumed when no TelephonyManager is returned; PHONE_TYPE_NONE means the device
     * has no phone radio.
     */
    private boolean hasTelephony() {
        boolean retval = true;
        final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            retval = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return retval;
    }

    /**
     * soundType here is a RingtoneManager type, not the 1 to 3 menu code. The checks run in order:
     * external storage mounted, a valid row, not a live stream, and telephony for ringtones. A
     * failed check shows a toast and returns.
     */
    private void setRingtoneOrSound(int rowIndex, int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String soundLabel = getSoundTypeName(soundType);

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundLabel),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem autoItem = playlist.isValidIndex(rowIndex) ? playlist.getItem(rowIndex) : null;
            if (autoItem != null) {
                if (autoItem.type.isLiveStream()) {
                    String soundLabel = getSoundTypeName(soundType);

                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, soundLabel),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // SetRingtoneService receives the item, the playlist folder and the type; its
                // result comes back as a broadcast to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", autoItem);
                intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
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
     * Only the three RingtoneManager types handled below are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        String soundLabel = null;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                soundLabel = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundLabel = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundLabel;
    }

    /**
     * Builds the title with its details in brackets, followed by the URL when the item allows
     * sharing it. Title "Song" with artist "A" and album "B" gives "Song (A, B)". Title "Song"
     * with only album "B" gives "Song (B)". No title gives the URL alone. A non-empty result is
     * wrapped in the listening_to string; an empty one stays empty.
     */
    private String buildShareText(AudioItem autoItem) {
        // Title "Song" with only year Y gives "Song (Y)", and with artist A and year Y gives "Song
        // (A, Y)". A URL source is appended after a space inside the listening_to text, unlike the
        // options-menu share path, which appends it outside.
        String shareText = "";
        if (autoItem != null) {
            String loadedTitle = autoItem.title;
            if (loadedTitle != null && loadedTitle.length() > 0) {
                final String artist = autoItem.artist;
                final String album = autoItem.album;
                final String year = autoItem.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    loadedTitle += " (";
                    if (hasArtist) {
                        loadedTitle += artist;
                        if (hasAlbum) {
                            loadedTitle += ", " + album;
                        }
                        if (hasYear) {
                            loadedTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            loadedTitle += album;
                            if (hasYear) {
                                loadedTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            loadedTitle += year;
                        }
                    }
                    loadedTitle += ")";
                }

                if (autoItem.isUrl()) {
                    if (loadedTitle.length() > 0) {
                        loadedTitle += " ";
                    }
                    loadedTitle += autoItem.source;
                }
                shareText = loadedTitle;
            } else {
                // An untitled item shares its source alone, and an empty source leaves the result
                // empty.
                String url = autoItem.source;
                if (url != null && url.length() > 0) {
                    shareText = autoItem.source;
                }
            }
        }
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        // Play hands the local playlist to the service and starts at its current index, or at 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent play = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                final int position = playlist != null ? playlist.getCurrentIndex() : 0;
                play.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                play.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                startService(play);

                getEventName();
                getString(R.string.Audio239900_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239900");
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pause = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pause);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stop = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stop);
            }

        } else if (id == R.id.prev) {
            // Previous and next go through the service only when it plays this playlist. Otherwise
            // only the local selection moves and the list is redrawn, with nothing played.
            if (isPlayingPlaylist()) {
                final Intent prev = new Intent(
                        audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prev);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                final Intent next = new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(next);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle flips between SEQUENTIAL and SHUFFLE and shows a toast.
            final Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
            final Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
            }
        }
    }

    /**
     * There are two outcomes. When the service plays this playlist, the bar, times, title and
     * button follow the service; otherwise every control is reset to idle with the no_track title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view was dropped, nothing was shown yet, or
                // the placeholder is showing; any other text on screen stays.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getCurrentPosition();
                // -1 from the service means no position and is shown as 0:00; the same holds for
                // the duration.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                final int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                // keep updating the progress while playing
                if (audioService.isPlaying()) {
                    // Polling starts only while playing; progressRunnable then reschedules itself
                    // every 1000 ms.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only while this playlist is the one playing; programmatic
            // progress changes are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            setPlayPauseVisible(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayPauseVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        // The list is redrawn so that no row keeps showing a playing state.
        final RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The result returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver
     * request an expansion.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.action.LOAD",
                null, this, Audio239900_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239900_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's static holder before the service starts, because the
     * SAVE intent names only the file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.action.SAVE",
                null, this, Audio239900_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239900_playlist.json");
        Audio239900_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns false when the cache service is unbound or the name is null or empty; otherwise the
     * service maps the name to a path, and that file's existence is checked.
     */
    private boolean cacheFileExists(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    // hands the new playlist to the service, keeping the track that is currently playing
    private void updatePlaylistFromService(final Playlist newPlaylist) {
        // Both callers assign the new list to playlist first, so isIdenticalTo compares the
        // service's list with the new one. A different playlist in the service is left alone. For
        // the same playlist, the service's current index is kept if it still points at the
        // service's current item; otherwise that item is searched in the new list, first as an
        // item and then by source.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // For example, a service index of -1 with the current item at row 5 of the new
                    // list gives index 5, while an index of 3 that matches the service's own
                    // current item is copied as 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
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
                // The new list takes over the service's player state, so its rows show the same
                // state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    /**
     * Any status, download, delete or load event from the cache redraws the whole list, because
     * the rows show each track's cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playlistView != null && playlistView.getAdapter() != null) {
                playlistView.getAdapter().notifyDataSetChanged();
            }
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely.
            if (!isPlayingPlaylist()) {
                // only updates for this playlist are shown
                return;
            }
            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                final String typeName = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum's name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(typeName);

                switch (state) {
                    // Preparing shows the pause button and resets the progress. Stopped also
                    // resets and clears the title unless the placeholder is showing. Playing
                    // redraws fully, which starts the progress polling. Paused shows play and
                    // starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();

                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // dispatch a change event
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                // Rows are redrawn after every state change so their play marks follow the
                // service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only while the seek bar is cached.
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                            "com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String loadedTitle = intent.getStringExtra(
                        "com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder, while a text that arrives when
                // the service is stopped blanks a shown title instead.
                if (loadedTitle == null || loadedTitle.length() == 0) {
                    loadedTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        loadedTitle = "";
                    }
                }
                setTrackTitle(loadedTitle);
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                final String msg = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (msg != null) {
                    // Error messages replace the title line.
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * The manager's broadcasts carry no playlist; it is read from the manager's static
     * getPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // samePlaylist is computed against the previous playlist, before it is replaced. It is
            // false whenever the service is unbound, which keeps the later audioService calls from
            // running on null, and true when the service has no playlist. The preference modes
            // then overwrite whatever the loaded list carries.
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hand the playlist to the service only if it has none or the same one
                final boolean samePlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist));

                // keep the user's repeat and shuffle choices
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio239900_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistFromService(playlist);
                    refreshPlaylistView();

                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // The loaded list is saved straight back.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // reset the control state
                    refreshPlaybackUi();

                    // blink the current time if this playlist is paused
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved copy exists, a fresh expansion is requested.
                requestPlaylistExpand();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as a load but does not save here, because
                // requestPlaylistExpand asks the manager to save after expanding.
                final boolean samePlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist));

                // keep the user's repeat and shuffle choices
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist expandedPlaylist = Audio239900_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistFromService(playlist);
                    refreshPlaylistView();

                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // clear the refresh menu item animation
                stopRefreshIndicator();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error has a visible effect, stopping the indicator; load
                    // and save errors are ignored.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            // update the refresh indicator
                            stopRefreshIndicator();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives both ringtone outcomes; neither branch acts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * activity must be set before execute. The background pass compares the cache's per-track
     * records with the files on disk and with the player. onPostExecute redraws the list only when
     * something changed and the task was not cancelled.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio239900 activity;

        @Override
        protected final void onPostExecute(final Object object) {
            final Boolean result = (Boolean) object;
            if (!isCancelled() && result && activity.playlistView != null) {
                // refresh the list so the UI shows the cache changes
                final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean playlistAlteredByCache = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                final AudioCacheService cache = activity.audioCacheService;
                // A saved track whose file is gone, or any saved track while caching is off, is
                // marked unsaved. A DOWNLOADED track becomes saved when its file exists and
                // caching is on, and READY otherwise.
                final boolean cachingEnabled = CacheSettings.isEnabled();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem =
                            isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    // sync each track's cache state with the files and the player
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem loopItem = activity.playlist.getItem(i);
                        if (loopItem != null) {
                            final String url = loopItem.source;
                            final boolean isCurrentTrack = loopItem.isSameItem(serviceItem);
                            if (cache.isLoaded(url)) {
                                final CacheItem cacheItem = cache.getItem(url);
                                if (cacheItem.saved) {
                                    if (!(cachingEnabled && activity.cacheFileExists(url))) {
                                        cache.setSaved(url, false);
                                        playlistAlteredByCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes saved when its file exists and
                                    // caching is on; otherwise it goes back to READY.
                                    if (cachingEnabled && activity.cacheFileExists(url)) {
                                        cache.setSaved(url, true);
                                    } else {
                                        cache.setStatus(url, CacheItem.CacheState.READY);
                                    }
                                    playlistAlteredByCache = true;
                                }
                                // state is the value read before the updates above. QUEUED tracks
                                // are started when auto-download is on, and a PLAYING or STREAMING
                                // mark on a track that is no longer the service's current one on
                                // this playlist becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (loopItem.isDownloadable() && !loopItem.type.isLiveStream()) {
                                        cache.download(loopItem.source);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isSamePlaylist || !isCurrentTrack)) {
                                    cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                    playlistAlteredByCache = true;
                                }
                            }
                            // The current track of this playlist gets STREAMING, PLAYING or PAUSED
                            // from the service; when the service is neither playing nor paused,
                            // that record is left as it is.
                            if (isSamePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cache.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                playlistAlteredByCache = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved and DOWNLOADED checks run, and records
                    // that need no change are skipped with continue.
                    final int size = activity.playlist.size();
                    // sync each track's cache state with the files
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem loopItem = activity.playlist.getItem(i);
                        if (loopItem != null) {
                            final String url = loopItem.source;
                            if (cache.isLoaded(url)) {
                                final CacheItem cacheItem = cache.getItem(url);
                                if (cacheItem.saved) {
                                    if (cachingEnabled && activity.cacheFileExists(url)) {
                                        continue;
                                    }
                                    cache.setSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cacheFileExists(url)) {
                                        cache.setSaved(url, true);
                                    } else {
                                        cache.setStatus(url, CacheItem.CacheState.READY);
                                    }
                                }
                                playlistAlteredByCache = true;
                            }
                        }
                    }
                }
            }

            // The Boolean tells onPostExecute whether any record changed.
            return new Boolean(playlistAlteredByCache);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Pause shows only when state is true and this playlist is the one playing; in every other
     * case play shows. For example, a service playing another screen's playlist leaves the play
     * button showing here.
     */
    private void setPlayPauseVisible(boolean state) {
        boolean visibility = false;
        if (state) {
            // the pause button is shown only for this playlist
            visibility = isPlayingPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(visibility ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other mode reset
     * the shuffle drawable and tint it secondary.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        // update the shuffle indicator
        final ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ALL_TRACKS uses the repeat icon in primary, ONE_TRACK the repeat-one icon in primary, and
     * OFF or any other mode the repeat icon in secondary. The later PorterDuff filter replaces the
     * earlier one.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            // reuse one toast so a new message replaces the shown one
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
     * The view is looked up once and then reused; a missing view makes the call do nothing.
     */
    private void setTotalTime(final String string) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(string);
        }
    }

    private void setCurrentTime(final String string) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    private void setTrackTitle(final String loadedTitle) {
        // statusText is updated even when the view is missing, so the text survives recreation
        // through the saved state.
        statusText = loadedTitle;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(loadedTitle);
        }
    }

    /**
     * Stops the blinking and sets view visibility.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            // Visibility is restored because the timer may have stopped during the hidden phase.
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the bar and elapsed time, and reposts itself every 1000 ms only while playing, so
     * pausing ends the loop. A position of -1 is passed to the bar, which clamps it to 0, and 0:00
     * is shown.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            final int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // keep forwarding progress if playing
            final boolean playing = audioService.isPlaying();
            if (playing) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * blinkHelper is created along with the field, so this only starts the timer.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    @Override
    protected final String getActivityType() {
        // Fixed type string reported to the superclass.
        return "Audio";
    }

    /**
     * Left empty without a super call, so the superclass's version does not run when the user
     * leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
