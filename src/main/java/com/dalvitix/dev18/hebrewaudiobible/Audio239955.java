/*
 * Shows one audio playlist and drives a bound AudioService from it: row taps, buttons and menus
 * become intents to the service, and the service's local broadcasts come back to update the seek
 * bar, times, play/pause buttons and title. The playlist is either built at once from resource
 * arrays or, when expandable, loaded, expanded and saved by Audio239955_PlaylistManager, which
 * passes playlists through its static current playlist and answers by broadcast. onStart binds the
 * player and cache services and registers four receivers; onStop saves, unbinds and unregisters
 * them. The cache service backs per-row downloads, and a progress dialog covers background
 * track-info fetches.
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
 * Registers itself as the click listener for the transport buttons and mode indicators, and as the
 * adapter's context-menu and row-tap listener, so all user input on the list and the controls ends
 * up in this class.
 */
public class Audio239955 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    
    // Fields
    
    private static boolean firstLaunch = true;

    /**
     * Static, so one ActivityState object is shared by every instance of this screen, including
     * instances recreated after rotation; checkActivityState passes it this activity and the key
     * "none".
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    /**
     * Last background color given to applyColors other than -1; it colors the music-control strip,
     * unlike the foreground colors kept in primaryColor and secondaryColor.
     */
    private int toolbarColor;

    @Override
    protected final String getActivityType() { return "Audio"; }

    ////////////////////////////////////////////////////////////////////////////
    // BEGIN ActivityBase overrides
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean checkActivityState()
    {
        return activityState.check(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239955_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // onCreate looks up music_controls, recycler and contentAdLayout by id, so this layout
        // must supply them; the recycler is the one used without a null check.
        setContentView(R.layout.audio_main);
    }

    ////////////////////////////////////////////////////////////////////////////
    // END ActivityBase overrides
    ////////////////////////////////////////////////////////////////////////////

    // Fields for activity state persistence
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * broadcastManager: onStart creates and registers it only when the field is null, and onStop
     * unregisters it and sets the field back to null, so a start never registers a receiver twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Local broadcasts stay inside this process; the manager is fetched once in onCreate and used
     * by onStart and onStop.
     */
    private LocalBroadcastManager broadcastManager;
    
    // The background task that syncs the playlist contents to those in the cache
    private PlaylistCacheSyncTask playlistSyncTask;
    
    // Track info fields
    
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog's ScrollView; captured from the live view in
     * onSaveInstanceState, reapplied by prepareTrackInfoDialog after recreation, and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the text of the info dialog: setTrackInfo fills them,
     * prepareTrackInfoDialog hides each section whose string is null or empty, and all six survive
     * recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set from the context-menu choice and kept until the result
     * is shown or the progress dialog is cancelled. It is saved in the bundle, so on recreation
     * its presence marks an unfinished fetch.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Source of a stream whose info page could not be read; isTrackInfoChanged compares sources
     * against it to skip a second fetch. Being volatile, a write from another thread is seen by
     * the UI thread's next read.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list must be expanded through the playlist manager; it enables
     * the refresh menu item, the status check in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start as soon as both the service and the playlist are ready; onCreate
     * sets it false, and onServiceConnected or refreshAdapter consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean retainingConfig;
    
    // Menu-related fields
    
    protected RecyclerView recyclerView;
    /**
     * Kept to scroll to the saved list index in refreshAdapter and to read the first fully visible
     * row in savePlayerState.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item while the menu has one; null means a requested refresh animation must
     * wait for onCreateOptionsMenu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the menu item existed; saved in the bundle so
     * the spinner comes back after rotation.
     */
    private boolean progressActionPending;
    /**
     * Whether the options menu keeps the refresh item; saved in the bundle because the
     * busy-manager path in onCreate computes it only on a fresh start.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open and cleared by its OK button or cancel; it decides
     * whether the dialog is refilled and which maximum age onCreate passes to loadPlaylist.
     */
    boolean showingTrackInfo;
    
    // Playlist fields
    
    private Playlist playlist;
    /**
     * Starts at -1; the share fallbacks pass it to NowPlayingFormatter.getTitle.
     */
    int playingIndex = -1;
    
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheOwner;
    
    // View fields for easy retrieval
    private SeekBar seekBar;
    /**
     * The time and title views are looked up lazily by their setters and then cached; onStop nulls
     * trackTitleView and seekBar, so the next refresh looks them up again.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    // Other tracking fields
    private int pendingAction = -1;
    /**
     * Action (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission or the
     * write-settings screen; both go back to -1 once the action runs or is declined, and both are
     * saved in the bundle so the request survives rotation.
     */
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast object reused by showToast for every message.
     */
    private Toast toast = null;

    /**
     * primaryColor tints the play, pause and skip buttons, the title, the times and active
     * indicators; secondaryColor tints inactive indicators. applyColorTheme, run at the end of
     * onCreate, overwrites them whenever it finds a color or toolbar theme.
     */
    private int primaryColor = -1 ^ 0x20000000;
    private int secondaryColor = -1 ^ 0x20000000;

    // Other helper fields
    private boolean serviceBound = false;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * bindRequested marks a bind in flight, so onStart does not bind twice and onStop still
     * unbinds a connection that never completed.
     */
    private boolean bindRequested = false;
    /**
     * The ringtone, notification and alarm flags gate both the context-menu entries and the
     * handling of those choices in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * shareMenuEnabled controls the options-menu share item; shareEnabled controls the per-row
     * share entry.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink runnable applies on its next tick before flipping.
     */
    private boolean blinkVisible = false;

    // Other references
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread;
     * showTrackInfo and onPrepareDialog use it to do their dialog work there.
     */
    private final Handler handler = new Handler();
    
    // Display fields
    private int rotation = -1;

    // Toolbar state
    private String statusText;

    // Other state
    private boolean cacheBound;
    /**
     * Track index requested by the launching intent, -1 for none; it is used once, in
     * onServiceConnected or in refreshAdapter, whichever finds both the service and the playlist,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Service connections
    private ServiceConnection playerConnection = new ServiceConnection(){
        // The binder carries a reference to the service; from here on the other methods reach the
        // service through audioService, and serviceBound records the live binding.
        @Override
        public final void onServiceConnected(ComponentName where, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Always pick up player state and display it
            refreshPlayerUi();
            isProgressPollingEnabled();
            
            // A service already paused on this playlist starts the blinking time straight away, so
            // the paused look appears without waiting for a state broadcast.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                startBlinkTimer();
            }
            
            // Reconciles the two playlists: a non-empty service playlist with the same identity
            // wins and the list shows the service's copy with its current track and order; a
            // service with no tracks is handed this screen's playlist; a different non-empty
            // playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(isCacheEnabled());
                        isCacheEnabled();
                        
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(isCacheEnabled());
                }

                isCacheEnabled();
                
                // A track requested through the intent takes precedence over a pending auto play
                if (autoPlayTrack >= 0) {
                    // Plays the requested track only when the service is stopped or paused on
                    // another playlist; if it is playing, or paused on this one, the request is
                    // dropped. Example: AutoPlayTrack 4 with the service stopped plays row 4 and
                    // then resets autoPlayTrack to -1.
                    if (audioService.isStopped() ||
                        (  audioService.isPaused() &&
                          !playlist.isSamePlaylist(audioService.getPlaylist())) ) {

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

            // Initialize indicators with actual values
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName where)
        {
            // audioService is left set here; serviceBound false makes playTrack bind again before
            // using it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName where, IBinder service)
        {
            // Runs on every connect, in this order: the service is given audio_cache.dat as its
            // current file, then the screen's own cache file is passed to mergeAndDeleteCache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio239955_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName where)
        {
            // Clearing cacheBound lets the next onStart start and bind the cache service again.
            cacheBound = false;
            cacheOwner = null;
            isCacheEnabled();
        }
    };

    // For the "paused" blinking effect of the current time
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips timeCurrentView between visible and invisible, applying blinkVisible and
        // then inverting it; stopBlinking stops the ticks and forces the view visible.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    ////////////////////////////////////////////////////////////////////////////
    //
    // Activity and other lifecycle methods
    //
    ////////////////////////////////////////////////////////////////////////////

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After building the controls and restoring saved state, the playlist comes by one of
        // three paths: the manager loads the saved file, it is built here from resource arrays, or
        // a manager that is already busy is left to finish and report by broadcast.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239955_activity_title);
        
        // Some views are included via ViewStub for better layout performance
        
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        
        // The stub may be absent from the layout; the controls below are null-checked for the same
        // reason, except the recycler.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given in music_controls on the inflated root instead of
            // replacing it.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();

            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their click listener.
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
        
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle); 
        
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat); 
        
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is required: it is used without a null check here and in several later
        // methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Preserve track info
        
        boolean trackInfoPending;
        
        // trackInfoPending is true when the dialog was open or a fetch was under way; either one
        // makes onCreate pass a maximum age of 0 instead of 86,400,000 ms to loadPlaylist.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            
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
            
            // The restored title is shown at once, before the service connects and sends its own
            // text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Preserve menu status
            
            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingAction = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        
        // getIntent returns the starting intent also after recreation, so AutoPlayTrack is read
        // again on each rotation; the stopped-or-paused test later keeps a playing track from
        // being restarted.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
            
        // While the manager is busy loading, this screen requests nothing and waits for its
        // broadcast; otherwise expandability chooses between an asynchronous load and building the
        // playlist right here.
        if (!Audio239955_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239955_track_types, R.array.Audio239955_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Only reload a saved playlist older than 24 hours, unless track info is being shown
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // Non-expandable: the playlist is built synchronously from the four resource
                // arrays with the persisted shuffle and repeat modes, and shown at once through
                // refreshAdapter.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same id on the playlists it builds.
                builder.id = "Audio239955/playlist_351664_214224_239955";

                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio239955_track_files,
                        R.array.Audio239955_track_titles, R.array.Audio239955_track_descriptions,
                        R.array.Audio239955_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();

                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // Only a fresh start computes the flags here; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {    
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio239955_track_types, R.array.Audio239955_track_files);
            }
            
            // If expansion is taking place, make sure the indicator is displaying
            if (Audio239955_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        // For volume control with hardware keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // Get the current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // rotation stays -1 when no display is returned.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyColorTheme for the toolbar theme's colors.
        applyColorTheme(-1);
    }

    /**
     * Derives the two tint colors and applies them: primary goes on play, pause, skip, title and
     * times; secondary, the theme's inactive shade of primary or primary itself without a toolbar
     * theme, goes on the shuffle and repeat indicators. The parameter is a foreground color and
     * shadows the toolbarColor field. Since -1 is also the int value of opaque white, a white
     * foreground takes the theme path.
     */
    private void applyColorTheme(int toolbarColor) {
        // -1 means the colors are taken from the toolbar theme
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means none was found, and primaryColor keeps its previous value.
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme));
            }
        }
        else {
            primaryColor = toolbarColor;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme), primaryColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView previousTrack = (ImageView) findViewById(R.id.prev);
        if (previousTrack != null) {
            previousTrack.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextTrack = (ImageView) findViewById(R.id.next);
        if (nextTrack != null) {
            nextTrack.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        // -1 leaves the strip's background untouched; the foreground is passed on, where -1 again
        // means the theme's colors.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(foregroundColor);
    }

    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    protected void onStart() {
        // Runs on each start: binds the player unless bound or binding, registers the four
        // receivers, starts and binds the cache service, and redraws the controls from whatever
        // service state is known yet.
        super.onStart();

        // Pick up preference in case it changed
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            
            // The START action with player type 0; BIND_AUTO_CREATE creates the service if needed,
            // and playerConnection.onServiceConnected continues the setup.
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the player receiver
        if (audioServiceReceiver == null) {
            // The five player actions AudioServiceReceiver handles; adding CATEGORY_DEFAULT still
            // lets intents without categories match the filter.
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
        
        // Create the receiver for SetRingtoneService broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        // Create the playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239955.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239955.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239955.PlaylistManager.broadcast.ERROR");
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
            // bindService's return value is stored, so cacheBound is true as soon as the bind is
            // accepted, before onServiceConnected; onStop relies on it to unbind.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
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

        // Make sure player and current track display is up-to-date
        refreshPlayerUi();
    }

    @Override
    protected void onRestart()
    {
        // Only an expandable playlist can have changed in the manager while stopped: an EXPANDED
        // status runs a new expansion, a SAVED status loads the file with a maximum age of
        // 86,400,000 ms, and any other status changes nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // See if we should pick up a change in expand status
            PlaylistStatus playlistStatus = Audio239955_PlaylistManager.getStatus(this);
            
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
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
        // Saves on every pause, so the scroll row and current track are stored before the screen
        // can be stopped or destroyed.
        super.onPause();
        
        // Save the list position, current playing item and player state
        savePlayerState();
        
        retainingConfig = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onStop()
    {
        // Undoes onStart: saves an expandable playlist unless the manager is already saving,
        // cancels the cache sync, unbinds both services and unregisters the receivers.
        super.onStop();
        
        // If this playlist is expandable, save it unless the playlist manager is already saving
        if (playlistExpandable && !Audio239955_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }
        
        // Make sure cache sync task is fully stopped
        if (playlistSyncTask != null) {
            // cancel(true) may interrupt the worker, whose loop also checks isCancelled; AsyncTask
            // then calls onCancelled instead of onPostExecute, so no redraw follows.
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }
        
        // Unbinding also when only a bind was requested releases a connection whose
        // onServiceConnected never ran.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        
        // Dropping the cached title view makes refreshPlayerUi take the title from the service on
        // the next start; dropping seekBar ends progressRunnable, which stops rescheduling itself
        // when seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressActionPending, so no spinner is pending for the next menu.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // cancel(true) may interrupt the fetch; AsyncTask then calls onCancelled instead of
        // onPostExecute.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        
        pendingItem = null;
        
        audioService = null;

        // Stops the blink callbacks so nothing keeps toggling the time view after destruction.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; the next onPause clears the flag.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending, so finding it after recreation is what
        // marks the fetch as unfinished.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while the dialog shows; otherwise
        // the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            // Track scroll position.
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
        outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingAction);
        outState.putInt("PendingPermissionTrack", pendingTrackIndex);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Button/Menu state management methods
    //
    ////////////////////////////////////////////////////////////////////////////
    
    private void expandPlaylist()
    {
        // A playlist built without adding tracks, carrying the id, modes and owner class, becomes
        // the manager's current playlist; the resource array ids travel as extras, and
        // SAVE_AFTER_EXPANDING asks the manager to write the result to Audio239955_playlist.json.
        // The answer arrives as PLAYLIST_EXPANDED or ERROR at PlaylistManagerReceiver.
        Intent expandIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239955.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio239955_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        
        builder.id = "Audio239955/playlist_351664_214224_239955";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        
        Audio239955_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239955_track_files);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239955_track_titles);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239955_track_descriptions);
        
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239955_track_types);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239955_playlist.json");
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(expandIntent);
        
        // The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Big listener methods
    //
    ////////////////////////////////////////////////////////////////////////////

    // Attaches the playlist to the list and starts any pending auto play
    private void refreshAdapter()
    {
        // Called once a playlist exists, from the resource build in onCreate or from a manager
        // broadcast.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its context, context-menu
        // listener and tap listener; later calls only swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239955);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity's own file, separate from getPrefs; savePlayerState
        // writes listIndex there, and a missing value scrolls to row 0.
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

        if (sharedPref != null) {
            int listIndex = sharedPref.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto play needs both a playlist and a connected service; if either is missing the flags
        // stay as they are and onServiceConnected handles them later.
        if (playlist != null && audioService != null) {

            // If we came from a notification that started us, the track is probably already playing
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Same test as in onServiceConnected: play only when the service is stopped, or
                // paused on another playlist.
                if (audioService.isStopped() ||
                    (  audioService.isPaused() &&
                      !samePlaylist) ) {

                    playTrack(autoPlayTrack);
                }
                
                autoPlayTrack = -1;
            }
            else {
                // Without a pending auto play there is nothing to start.
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (  audioService.isPaused() &&
                      !samePlaylist) ) {

                    playTrack(0);
                }
            }
            
            autoPlayPending = false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Menu action listener methods
    //
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        
        playTrack(position);

        // Log this event
        eventName();
        getString(R.string.Audio239955_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239955");
    }
    
    ////////////////////////////////////////////////////////////////////////////
    //
    // Playlist access utility methods
    //
    ////////////////////////////////////////////////////////////////////////////

    private void playTrack(int position) {
        // The local index moves first, so it is recorded even without a service. Then the service
        // gets this playlist and a PLAY intent with TRACK_INDEX; startPosition is zeroed and
        // resume turned off before the intent goes out.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a position the adapter cannot resolve plays nothing.
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
        
        if (item != null && audioService != null) {
            // Make sure the service playlist is up to date
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
            
            startService(intent);
            
            // Forces refreshPlayerUi to take the title from the service instead of keeping the old
            // one.
            trackTitleView = null;

            // After a disconnect audioService is still set but the binding is gone; binding again
            // with the play intent lets onServiceConnected redraw the controls, so the refresh
            // below is skipped.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Audio control utility methods
    //
    ////////////////////////////////////////////////////////////////////////////
    
    private SharedPreferences getPrefs()
    {
        // A named preference file holding REPEAT_MODE and PLAYLIST_MODE as enum names; any code
        // opening the same name shares it.
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }
    
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayString)
    {
        // The mode goes to the service, the local playlist, the indicator and the preference file,
        // so getRepeatMode reads it back on the next create; commit writes synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIndicator(repeatMode);
        
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

      // Menu choices pass null, so only the indicator button shows a toast.
      if (displayString != null && displayString.length() > 0) {
          showToast(displayString);
      }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayString)
    {
        // Choosing SHUFFLE reshuffles even when the mode already was SHUFFLE; SEQUENTIAL only
        // changes the mode field here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold a different Playlist object for the same list, so its mode is set
        // as well.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            
            // Shuffle the service playlist unless it is the one already shuffled above
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.isIdenticalTo(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

      if (displayString != null && displayString.length() > 0) {
          showToast(displayString);
      }
    }
    
    /**
     * Reads REPEAT_MODE, defaulting to OFF; the fallback through the playlist, the service and OFF
     * runs only when no preferences object comes back. valueOf throws IllegalArgumentException if
     * the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Try the preference first, since we can be called before audioService is bound
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }

    /**
     * Same scheme for shuffle: PLAYLIST_MODE with SEQUENTIAL as the default, and valueOf throws on
     * a stored text that is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // State persistence utility methods
    //
    ////////////////////////////////////////////////////////////////////////////
    
    private void savePlayerState()
    {
        // Save first visible index and player state
        if (layoutManager == null) {
            return;
        }
        
        // NO_POSITION (-1) comes back when no row is fully visible, for example an empty list or
        // one row taller than the screen; 0 is stored instead, so refreshAdapter scrolls to the
        // top.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        
        if (sharedPref != null) {
            SharedPreferences.Editor ed = sharedPref.edit();

            if (ed != null) {
                ed.putInt("listIndex", listIndex);
        
                // playerState and currentTrack are written only when a playlist exists; the scroll
                // index is written always.
                if (playlist != null) {
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
    
                ed.commit();
            }
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    //
    // Top-level menu utility methods
    //
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // A kept share item is forced into the action bar with the share icon.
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
        
        // The refresh item stays only for expandable playlists; without it refreshMenuItem is
        // nulled so the animation helpers leave the menu alone.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            // An animation asked for before the menu existed starts now, for example an expansion
            // still running after rotation.
            if (progressActionPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.addCommonMenuItems(inflater, menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean prepared = true;
        MenuItem shuffleItem;
        MenuItem repeatItem;
        
        // Ticks the sub-item that matches the persisted mode each time the menu opens, so the menu
        // follows the preference file.
        shuffleItem = menu.findItem(R.id.shuffle_mode);
        
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            
            if (shuffleSubMenu != null) {
                int subMenuItemId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on; 
                MenuItem subMenuItem = shuffleSubMenu.findItem(subMenuItemId);
                
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        
        repeatItem = menu.findItem(R.id.repeat_mode);
        
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            
            if (repeatSubMenu != null) {
                int subMenuItemId;
                
                // Any other mode ticks the OFF item.
                switch (getRepeatMode()) {
                case OFF:
                    subMenuItemId = R.id.repeat_mode_off;
                    break;
                    
                case ALL_TRACKS:
                    subMenuItemId = R.id.repeat_mode_all;
                    break;
                    
                case ONE_TRACK:
                    subMenuItemId = R.id.repeat_mode_single;
                    break;

                default:
                    subMenuItemId = R.id.repeat_mode_off;
                    break;
                }
                
                MenuItem subMenuItem = repeatSubMenu.findItem(subMenuItemId);
                
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        
        prepared = prepared && super.onPrepareOptionsMenu(menu);

        return prepared;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // If we return false at the end, the event is passed to the superclass
        boolean handled = false;

        // goto_current_track only shows the no_current_track toast.
        switch (item.getItemId()) {
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            
            handled = true;
            break;
        }

        // The shuffle cases leave handled false, so the superclass's onOptionsItemSelected also
        // receives these ids.
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

            break;
        }
            
        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

            break;
        }

        case R.id.repeat_mode_off: {
            // Repeat choices need a playlist; without one the id goes on to the superclass and the
            // mode stays unchanged.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            
            break;
        }
            
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            
            break;
        }
            
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            
            break;
        }

        // Saves the scroll state first, then rebuilds the playlist through the manager.
        case R.id.refresh: {
            savePlayerState();

            expandPlaylist();

            // Log this event
            eventName();
            getString(R.string.Audio239955_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio239955");
            Analytics.logEvent("Audio", "Refresh", null);

            handled = true;
            break;
        }

        case R.id.share: {
            // Share text comes from the service's now-playing title plus a remote item's URL;
            // without a service track it comes from this playlist's current item, and if both give
            // nothing, from NowPlayingFormatter with playingIndex.
            String currentTrackText = "";

            if (audioService != null && audioService.hasTrack()) {
                String titleName = audioService.getNowPlayingText();

                // A title equal to the no_track text counts as no title.
                if (titleName != null && titleName.length() > 0 && !titleName.equals(getString(R.string.no_track))) {
                    currentTrackText = getString(R.string.listening_to, titleName);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isUrl()) {
                    if (currentTrackText.length() > 0) {
                        currentTrackText += " ";
                    }

                    currentTrackText += currentItem.source;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentTrackText = describeNowPlaying(playlist.getCurrentItem());
                }
            }

            if (currentTrackText.length() == 0) {
                currentTrackText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, playingIndex));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrackText);

            startActivity(shareIntent);

            handled = true;
            break;
        }

        case R.id.stop: {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

            handled = true;
            break;
        }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private boolean isPlayingPlaylist()
    {
        // True only when connected and the service's playlist matches this one; receivers and
        // controls use it to ignore playback of another playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Context menu utility methods
    //
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int position)
    {
        // Each entry uses the row position as its item id and the action as its group id, which is
        // how onContextItemSelected recovers both. Groups: 6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share, plus one download group chosen by cache state.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs hasTelephony, which is true with a phone radio or no
            // TelephonyManager at all.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Remote files are downloaded to the audio cache (11 then plays it, 12 only
            // downloads), cancelled while queued or downloading (13) and deleted from it once
            // there (19).
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without a bound cache service the row's state is read from CacheItem.empty().
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
                if (cacheItem.saved) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
                else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) 
    {
        // The item id is the row position set by populateContextMenu; -1 passes the item to the
        // superclass.
        int position = menuItem.getItemId();

        if (position != -1) {
            int groupId = menuItem.getGroupId();

            // Group 6, track info, is handled after the switch; every group handled below ends
            // with a true return.
            if (groupId != 6) {
                Intent intent = null;
                boolean redraw = false;

                switch (groupId) {
                case 1: {
                    // Ringtone, notification and alarm need two grants in turn: write-settings
                    // access through the system screen and onActivityResult, then external storage
                    // through requestStoragePermission, which sets the sound once both are held.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                            break;
                        }

                        requestWriteSettings(1, position);
                    }

                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                            break;
                        }

                        requestWriteSettings(2, position);
                    }

                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                            break;
                        }

                        requestWriteSettings(3, position);
                    }

                    break;
                }

                case 4: {
                    if (shareEnabled) {
                        // Share needs a playlist and an item at the row; each missing piece shows
                        // its own error toast and no intent is sent.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);

                            if (item != null) {
                                String currentTrackText = describeNowPlaying(item);

                                if (currentTrackText.length() == 0) {
                                    currentTrackText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, playingIndex));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                intent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrackText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                }

                case 11: {
                    // Download the item and play it once the download is done
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. Extras take no part in
                            // PendingIntent matching, and FLAG_UPDATE_CURRENT is not set, so with
                            // a fixed code a
                            // second download-and-play for another row would get back the earlier
                            // PendingIntent with its old TRACK_INDEX and TITLE. Both are immutable,
                            // as Android 12 and later require a mutability flag.
                            int requestCode = RequestCodes.next();
                            // FLAG_IMMUTABLE exists from API 23, so older versions pass no flags.
                            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                            Playlist keepPlaylist = playlist;
                            String playTitle = item.title;
                            
                            // The PLAY intent carries the row, the playlist id, the manager's
                            // action prefix, the title when present and a PendingIntent that loads
                            // Audio239955_playlist.json.
                            Intent playerIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                            playerIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                            playerIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                            
                            if (keepPlaylist != null) {
                                playerIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", keepPlaylist.id);
                            }
                            
                            playerIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239955_PlaylistManager.getActionPrefix());
                            
                            if (playTitle != null && !playTitle.isEmpty()) {
                                playerIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", playTitle);
                            }
                            
                            Intent loadIntent = Audio239955_PlaylistManager.createLoadIntent(this, "Audio239955_playlist.json");
                            // The load PendingIntent takes its own request code, so it never
                            // matches the play PendingIntent.
                            playerIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playerIntent, flags);

                            if (playPendingIntent != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // same request goes as a DOWNLOAD intent with the PendingIntent in
                                // AUTOPLAY_INTENT.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(item.source, false, true, playPendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }

                                // Log this event
                                eventName();
                                getString(R.string.Audio239955_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio239955");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                case 12: {
                    // Download only: the same two routes as above without a play intent, with
                    // AUTOPLAY false on the intent route.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.source);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }

                    break;
                }

                case 13: {
                    // Cancelling needs the bound service; there is no intent route for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            audioCacheService.cancelDownload(item.source);
                        }
                    }

                    break;
                }

                // Groups 14 and 15 play the row as a tap does and log the same Play event.
                case 14:
                case 15: {
                    playTrack(position);

                    // Log this event
                    eventName();
                    getString(R.string.Audio239955_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239955");
                    break;
                }

                case 16: {
                    // Pause and stop act only when the row is the service's current track on this
                    // playlist.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;
                }

                case 18: {
                    // Reset the saved play position of the item
                    if (audioService != null && playlist != null) {
                        // For the playing row the player also seeks to 0; for any other row only
                        // the cache's stored position is cleared, which needs the cache service.
                        // Rows redraw only when something was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
                            }

                            redraw = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
                            redraw = true;
                        }

                        if (redraw) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case 19: {
                    // Deletion uses the bound service or, without it, a DELETE intent carrying the
                    // source.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(item.source);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
                                startService(deleteIntent);
                            }
                        }
                    }

                    break;
                }

                default:
                    return super.onContextItemSelected(menuItem);
                }
            }
            else if (playlist != null) {
                // Track info: the item is stored and the progress dialog shown; onPrepareDialog
                // for dialog 3 then starts the fetch for pendingItem.
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    item.type.isLiveStream();
                    pendingItem = item;
                    showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Stores the action and row first, since the rationale dialog and the permission result read
     * them from the fields later. The action number doubles as the request code that
     * onRequestPermissionsResult switches on. With the permission already held, the sound is set
     * at once and the pending fields are cleared.
     */
    private void requestStoragePermission(int action, int position) {
        pendingAction = action;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale comes first only when Android reports an earlier refusal; OK then
            // requests with pendingAction as the code, while Cancel or dismissal forgets the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio239955.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingAction = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            switch (action) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingAction = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE); cancelListener covers back presses and outside
        // taps.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermission; the sound is set for the stored row
        // only when the first result is a grant, and grantResults is empty when the request was
        // interrupted. The pending fields are cleared for every code, including those passed to
        // the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingAction = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the action and row, then explains why write-settings access is needed; OK opens the
     * system's manage-write-settings screen for this package with request code 50, and
     * onActivityResult resumes from there.
     */
    private void requestWriteSettings(int event, int position) {
        pendingAction = event;
        pendingTrackIndex = position;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));

                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingAction = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions have no such check, so
        // true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Anything to do with track info (both dialog and Bundle retention)
    //
    ////////////////////////////////////////////////////////////////////////////

    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        // Takes an item with its stream metadata, StreamMetadata.empty() when none was fetched.
        // The task and pending item are cleared at once, and the dialog work is posted to the
        // handler so it runs on the main thread; there the progress dialog is removed before
        // dialog 2 shows, with the scroll reset for the new info.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                 @Override
                 public final void run() {
                     removeDialog(3);

                     setTrackInfo(item, result);
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     
                     showDialog(2);

                     // The analytics label depends on whether the source matches lastBadHtml.
                     if (isTrackInfoChanged(item.source)) {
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
    void resetTrackInfo() {
        // Empty strings rather than null, so prepareTrackInfoDialog hides every section and shows
        // the no-title text until real values arrive.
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
    void updateTrackInfo() {
        // Must run while pendingItem is still set; once it is cleared there is no item to copy the
        // tags onto.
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
    void prepareTrackInfoDialog() {
        // Returns early when the info is not showing or dialog 2 was never created, because
        // trackInfoView is inflated in onCreateDialog.
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }

        // Every section below follows one rule: heading, divider and text are shown together when
        // the string has text and all hidden with GONE otherwise; a view missing from the layout
        // is skipped.
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        
        if (titleView != null) {
            // An empty title still shows the track_has_no_title text instead of hiding.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                titleView.setText(trackInfoTitle);
            }
            else {
                titleView.setText(getString(R.string.track_has_no_title));
            }
        }
        
        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
            }

            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }

            if (artistView != null) {
                artistView.setText(trackInfoArtist);
                artistView.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Hide empty sections
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
            }

            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }

            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }
        
        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeadingView != null) {
                albumHeadingView.setVisibility(View.VISIBLE);
            }

            if (albumLineView != null) {
                albumLineView.setVisibility(View.VISIBLE);
            }

            if (albumView != null) {
                albumView.setText(trackInfoAlbum);
                albumView.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Hide empty sections
            if (albumHeadingView != null) {
                albumHeadingView.setVisibility(View.GONE);
            }

            if (albumLineView != null) {
                albumLineView.setVisibility(View.GONE);
            }

            if (albumView != null) {
                albumView.setVisibility(View.GONE);
            }
        }
        
        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeadingView != null) {
                yearHeadingView.setVisibility(View.VISIBLE);
            }

            if (yearLineView != null) {
                yearLineView.setVisibility(View.VISIBLE);
            }

            if (yearView != null) {
                yearView.setText(trackInfoYear);
                yearView.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Hide empty sections
            if (yearHeadingView != null) {
                yearHeadingView.setVisibility(View.GONE);
            }

            if (yearLineView != null) {
                yearLineView.setVisibility(View.GONE);
            }

            if (yearView != null) {
                yearView.setVisibility(View.GONE);
            }
        }
        
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeadingView != null) {
                shoutcastHeadingView.setVisibility(View.VISIBLE);
            }

            if (shoutcastLineView != null) {
                shoutcastLineView.setVisibility(View.VISIBLE);
            }

            if (shoutcastView != null) {
                shoutcastView.setText(trackInfoShoutcast);
                shoutcastView.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Hide empty sections
            if (shoutcastHeadingView != null) {
                shoutcastHeadingView.setVisibility(View.GONE);
            }

            if (shoutcastLineView != null) {
                shoutcastLineView.setVisibility(View.GONE);
            }

            if (shoutcastView != null) {
                shoutcastView.setVisibility(View.GONE);
            }
        }

        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeadingView != null) {
                descriptionHeadingView.setVisibility(View.VISIBLE);
            }

            if (descriptionLineView != null) {
                descriptionLineView.setVisibility(View.VISIBLE);
            }

            if (descriptionView != null) {
                descriptionView.setText(trackInfoDescription);
                descriptionView.setVisibility(View.VISIBLE);

                // The scroll view is looked up only when there is a description, so the saved
                // scroll is restored only in that case.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                // Restore the scroll position once the layout is done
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
        else {
            // Hide empty sections
            if (descriptionHeadingView != null) {
                descriptionHeadingView.setVisibility(View.GONE);
            }

            if (descriptionLineView != null) {
                descriptionLineView.setVisibility(View.GONE);
            }

            if (descriptionView != null) {
                descriptionView.setVisibility(View.GONE);
            }
        }
    }


    private boolean isTrackInfoChanged(String uri)
    {
        // Example: a source equal to lastBadHtml gives false, a null source gives false, and any
        // other source gives true.
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Fills the track info fields from the item and, for streams, from the server's metadata
    private void setTrackInfo(AudioItem item, StreamMetadata result)
    {
        // StreamMetadata.empty() is compared by identity, so only that exact object counts as no
        // metadata.
        if (result != null && result != StreamMetadata.empty()) {
            // Example: item title "Radio" with song title "Psalm 23" gives "Radio", two line
            // separators, then "Psalm 23". The server block has five lines; streamStatus 0 shows
            // offline and any other value online.
            String newline = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are blanked on every call, so those sections stay hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    //
    // Dialog lifecycle methods
    //
    ////////////////////////////////////////////////////////////////////////////

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: 2 is the track info and 3 the fetch progress. Creating 2 inflates
        // trackInfoView, which prepareTrackInfoDialog fills each time the dialog is prepared.
        Dialog dialog;
        
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Closing the dialog either way clears showingTrackInfo, so it is not restored
                    // after rotation.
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
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Only a running fetch is cancelled; dialog 3 is then discarded, so the next
                    // request builds it again.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        // Preparing dialog 3 is what starts a fetch: stream sources go to MetadataFetchTask,
        // assets to AssetInfoTask through a file descriptor, and anything else to FileInfoTask;
        // each result goes to a listener holding this activity and the item.
        if (id == 2) {
            prepareTrackInfoDialog();
        }
        else if (id == 3) {
            final AudioItem item = pendingItem;
            
            // With no pending item an error runnable is posted and the event logged; no fetch
            // starts.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio239955ErrorRunnable(this));
                }
                
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                
                return;
            }
            
            // A stream whose source matches lastBadHtml is not fetched again; the dialog shows the
            // item's own title and description with empty metadata.
            if (item.type.isLiveStream()) {
                // If the stream's info page couldn't be read last time, don't fetch it again
                if (isTrackInfoChanged(item.source)) {
                    pendingItem = item;

                    MetadataFetchTask.ResultListener listener = new Audio239955StreamListener(this, item);
                    
                    MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                    infoTask = metadataFetchTask;
                    metadataFetchTask.execute(new String[]{item.source});
                    return;
                }

                showTrackInfo(item, StreamMetadata.empty());
                return;
            }

            pendingItem = item;

            MetadataCallback listener = new Audio239955MetadataCallback(this, item);

            if (item.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                infoTask = assetInfoTask;

                try {
                    String localUri = item.source;
                    String path = playlist != null ? playlist.folder : null;

                    // Example: folder "audio" and source "gen.mp3" open "audio/gen.mp3"; a null or
                    // empty folder opens "gen.mp3".
                    String assetPath = path != null && !"".equals(path) ? path + "/" + localUri : localUri;

                    assetInfoTask.execute(getAssets().openFd(assetPath));
                    return;
                } catch (IOException e) {
                    e.printStackTrace();

                    if (handler != null) {
                        handler.post(new Audio239955FallbackRunnable(this, item));
                    }

                    return;
                }
            }

            // Any other item is fetched by its uri with FileInfoTask.
            FileInfoTask contentFetchTask = new FileInfoTask(listener);
            infoTask = contentFetchTask;
            contentFetchTask.execute(new String[]{item.source});
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen; the result code is ignored and
        // canWriteSettings is asked directly. Granted with a stored request, the storage
        // permission step follows; otherwise the request is forgotten.
        if (requestCode == 50) {
            // Returning from the write settings screen
            if (canWriteSettings()) {
                if (pendingAction != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingAction, pendingTrackIndex);
                }
            }
            else {
                pendingAction = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Set as X (ringtone, notifications, alarm) utility methods
    //
    ////////////////////////////////////////////////////////////////////////////

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on Wi-Fi-only
        // tablets, gives false.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(int position, int ringtoneType) {

        // Checks in order: mounted external storage, a playlist, a valid row, not a live stream,
        // and a phone for ringtones; each failure shows its own toast. Passing all,
        // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
        // its RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService does the work in the background
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Sharing-related utility methods
    //
    ////////////////////////////////////////////////////////////////////////////


    private String describeNowPlaying(AudioItem item) {
        // Example: title "Genesis 1", album "Torah", empty year and artist "Reader" give "Genesis
        // 1 (Torah, Reader)", and a URL item adds a space and its source. Without a title the
        // source alone is used. The result is wrapped in the listening_to string, or is empty when
        // nothing was found.
        String currentTrackText = "";
        if (item != null) {
            String name = item.title;

            if (name != null && name.length() > 0) {
                String album = item.album;
                String year = item.year;
                // The artist field is named station here and always comes last inside the
                // parentheses.
                String station = item.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasStation = station != null && station.length() > 0;
                if (hasAlbum || hasYear || hasStation) {
                    name = name + " (";
                    if (hasAlbum) {
                        name = name + album;
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                        if (hasStation) {
                            name = name + ", " + station;
                        }
                    } else if (hasYear) {
                        name = name + year;
                        if (hasStation) {
                            name = name + ", " + station;
                        }
                    } else if (hasStation) {
                        name = name + station;
                    }
                    name = name + ")";
                }
                if (item.isUrl()) {
                    if (name.length() > 0) {
                        name = name + " ";
                    }
                    name = name + item.source;
                }
                currentTrackText = name;
            } else {
                String path = item.source;
                if (path != null && path.length() > 0) {
                    currentTrackText = item.source;
                }
            }
        }
        return currentTrackText.length() > 0
                ? getString(R.string.listening_to, currentTrackText) : "";
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Button listener methods
    //
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view)
    {
        // Play, pause and stop send intents to the service and need it connected; prev and next go
        // to the service only when it plays this playlist, otherwise they just move this
        // playlist's index and redraw the rows.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service first, so pressing play after
                    // another playlist's playback switches the service to this list at its current
                    // index.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    
                    // Log this event
                    eventName();
                    getString(R.string.Audio239955_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239955");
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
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
                // Toggles between SEQUENTIAL and SHUFFLE and shows a confirming toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each press moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
                // to OFF.
                switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                        
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                    
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                
                default: {
                    break;
                }
                }
            }
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    //
    // UI utility methods
    //
    ////////////////////////////////////////////////////////////////////////////
    
    private void startRefreshAnimation()
    {
        // Expands the refresh item's action view; without the item the request waits in
        // progressActionPending for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            progressActionPending = false;
        }
        else {
            // Started once the refresh menu item exists
            progressActionPending = true;
        }
    }
    
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActionPending = false;
    }
    
    // Updates the seek bar, times, play/pause buttons and the text of the current track
    private void refreshPlayerUi() {
        // When the service is absent or plays another playlist, everything resets and the rows
        // redraw. Otherwise the bar's range is the duration in ms, position and times come from
        // the service, and progressRunnable is scheduled one second ahead while playing. Each call
        // installs a new seek listener.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                
                stopBlinking();
                    
                // We may have changed the running track status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    
                    // The title is taken from the service when no title view is cached, as after
                    // onStop or playTrack, or when the stored text is missing or equals no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int milliSecs = audioService.getCurrentPosition();

                    // A -1 from getCurrentPosition, or from getDuration below, shows 0:00.
                    if (milliSecs != -1) {
                        seekBar.setProgress(milliSecs);
                        setCurrentTime(TimeFormatter.format(milliSecs));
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
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            
                            setCurrentTime(formatTime(progress));
                        }
                    }
                });
                
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    
    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to load Audio239955_playlist.json with maxAgeMillis; the outcome comes
        // back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239955.PlaylistManager.action.LOAD", null, this, Audio239955_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239955_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }
    
    private void savePlaylist()
    {
        // Both steps are needed: the manager reads the handed-over playlist when the SAVE intent
        // arrives, and reports with PLAYLIST_SAVED or ERROR.
        Intent saveIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239955.PlaylistManager.action.SAVE", null, this, Audio239955_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239955_playlist.json");

        // The playlist manager saves the playlist handed over here
        Audio239955_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }
    
    private void updatePlayPauseButtons(boolean playing)
    {
        // Playing counts only for this playlist, so another list playing in the service still
        // shows the play button; exactly one of play and pause is visible.
        boolean isPlaying = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
            
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
            
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
       
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle); 
        
        if (shuffleIndicator != null) {
            // SHUFFLE only retints the current drawable; the other modes reset the drawable and
            // use the inactive color.
            switch (mode) {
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
                    break;
            }
        }
    }
    
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (repeatIndicator != null) {
            // ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS share the plain
            // repeat icon and differ by tint.
            switch (mode) {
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
                    break;
            }
        }
    }

    private void updateModeIndicators()
    {
        // Both modes come from the preference file, so the indicators match the menu ticks.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // Reusing one Toast replaces the text of a toast still on screen instead of queuing
            // another, as when the repeat button is tapped quickly.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Seekbar-related utility methods
    //
    ////////////////////////////////////////////////////////////////////////////
    
    // Updates the progress view every second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {

            // Reschedules itself every 1000 ms only while the service reports playing and seekBar
            // is set; a pause, a stop or onStop ends the chain, and refreshPlayerUi starts it
            // again.
            if (audioService != null) {
                if (seekBar != null) {
                    int milliSecs = audioService.getCurrentPosition();
                    
                    if (milliSecs != -1) {
                        seekBar.setProgress(milliSecs);
                        setCurrentTime(formatTime(milliSecs));
                    }
                    else {
                        seekBar.setProgress(milliSecs);
                        setCurrentTime("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }

                    return;
                }

                isProgressPollingEnabled();
            }
        }
    };

    private static String formatTime(int milliSecs)
    {
        return TimeFormatter.format(milliSecs);
    }

    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void setTotalTime(String text)
    {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }
    
    private void setCurrentTime(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    
    private void setTrackTitle(String text)
    {
        // statusText keeps the last title even without a view; it is saved in the bundle and
        // compared with no_track by refreshPlayerUi and the receivers.
        statusText = text;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void startBlinkTimer()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    
    private void stopBlinking()
    {
        // Forces the time view visible, since the timer may have stopped right after an invisible
        // tick.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();

            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    boolean cacheFileExists(String path)
    {
        // A path counts as cached only when the cache service is bound and the file it maps the
        // path to exists on disk.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
    }

    // Brings the service's playlist in line with a newly loaded or expanded playlist
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Hands a newly loaded playlist to the service while keeping its place. A service holding
        // a playlist that is neither identical to this screen's nor the same list as the loaded
        // one plays something else and is left untouched. Both callers assign the playlist field
        // first, so it already equals loadedPlaylist here.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validate();

                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // Keep the current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();

                    // Example: if the service's index 5 still holds its current item, 5 is kept;
                    // if not, that item is searched in the loaded list by item, then by source,
                    // and a miss gives -1, which leaves the loaded list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);

                            if (index == -1) {
                                index = loadedPlaylist.indexOfSource(item.source);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                loadedPlaylist.playerState = audioService.getPlayerState();
            }

            // Also reached when the service has no playlist, which then simply receives the loaded
            // one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private static boolean isPlayerUiRefreshEnabled()
    {
        return true;
    }

    private static boolean isProgressPollingEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    private static boolean isCacheEnabled()
    {
        return false;
    }

    /**
     * The empty body means the base class's onUserLeaveHint is not run.
     */
    @Override
    protected void onUserLeaveHint() {}
    
    ////////////////////////////////////////////////////////////////////////////
    //
    // Intent receivers
    //
    ////////////////////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED adopt the manager's current playlist, NOT_LOADED starts an
            // expansion, and ERROR stops the spinner when expansion failed.
            String action = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = true;

                // && binds tighter than ||, so samePlaylist is false with no service or a
                // different service playlist, and true when the service holds this list or none;
                // true therefore implies audioService is non-null. The old playlist is tested,
                // before it is replaced below.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }

                // The modes come from the preference file and override any stored with the loaded
                // playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio239955_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded playlist, with the modes just applied, goes back to the manager
                    // to be saved.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isPlayerUiRefreshEnabled();
                    refreshPlayerUi();
                    isProgressPollingEnabled();

                    if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        startBlinkTimer();
                    }

                    isCacheEnabled();
                }

                return;
            }

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved yet, so build the playlist
                expandPlaylist();
                return;
            }

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio239955_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isCacheEnabled();
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
                return;
            }

            // Only the ERROR action passes this test. Its STATUS extra must be a PlaylistStatus
            // name or valueOf throws; only ERROR_EXPANDING needs the spinner stopped.
            if (!"com.dalvitix.dev18.hebrewaudiobible.Audio239955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev18.hebrewaudiobible.Audio239955.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus parsedStatus = PlaylistStatus.valueOf(status);

                    switch (parsedStatus) {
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
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache broadcast, whether status change, download, deletion or load, redraws
            // all rows.
            isCacheEnabled();
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only broadcasts about this activity's playlist are of interest
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                // STATE must hold a PlaybackState name; a missing extra makes valueOf throw
                // NullPointerException.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                // Preparing shows the pause button at once and resets the bar and time while the
                // new track loads.
                case Preparing: {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();
                    
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    
                    setCurrentTime("0:00");
                    break;
                }

                case Stopped: {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    // A stopped player blanks the title unless it already shows no_track.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;
                }
                
                case Playing: {
                    isPlayerUiRefreshEnabled();
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                }

                case Paused: {
                    updatePlayPauseButtons(false);
                    startBlinkTimer();
                    break;
                }

                default:
                    break;
                }

                // We may have changed the running track status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar, as after onStop, position broadcasts are dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }

                isProgressPollingEnabled();
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();

                String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                
                // A missing or empty text shows no_track.
                if (text != null && text.length() != 0) {
                    // A stopped player keeps the title blank
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }

            // Only the ERROR action passes this test; its message replaces the title.
            if (!"com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles each row's cache entry with the files and the player off the UI thread, then
     * redraws the rows if anything changed. All state is read through activity, which must be set
     * before execute. Saved entries whose file is gone, or with caching off, are unsaved;
     * DOWNLOADED entries become saved or READY.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio239955 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean.
            boolean itemsChanged = ((Boolean) result).booleanValue();

            if (!isCancelled() &&
                 itemsChanged &&
                 activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlistPtr = activity.playlist;
            boolean changed = false;
            
            if (playlistPtr != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean queueingEnabled = CacheSettings.isAutoDownloadEnabled();

                // With the player connected, rows also get play states; without it only saved and
                // downloaded entries are reconciled.
                if (activity.audioService != null) {
                    boolean activeList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another list activeItem is AudioItem.empty(), and activeList false keeps
                    // every row from being treated as current.
                    AudioItem activeItem = activeList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;

                    // The loop checks isCancelled on each row, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem current = activity.playlist.getItem(i);

                        if (current != null) {
                            String uri = current.source;
                            boolean currentItem = current.isSameItem(activeItem);

                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheStatus = activity.audioCacheService.getItem(uri);

                                if (cacheStatus.saved) {
                                    // A saved file that is gone or no longer wanted is unsaved
                                    if (!(cachingEnabled && activity.cacheFileExists(uri))) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheStatus.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cacheFileExists(uri)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheStatus.state;

                                // Auto-download starts queued rows that are downloadable and not
                                // live streams.
                                if (queueingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (current.isDownloadable() && !current.type.isLiveStream()) {
                                        activity.audioCacheService.download(current.source);
                                    }
                                }
                                // Items that are no longer playing are marked as stopped
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!activeList || !currentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped player skips it without counting a change.
                            if (activeList && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int size = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem current = activity.playlist.getItem(i);
                        
                        if (current != null) {
                            String uri = current.source;
                            
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                
                                if (cacheItem.saved) {
                                    if (cachingEnabled && activity.cacheFileExists(uri)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setSaved(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cachingEnabled && activity.cacheFileExists(uri)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            
            // Boxes the flag for the cast in onPostExecute.
            return new Boolean(changed);
        }

        /**
         * Empty, so a cancelled task never redraws the rows.
         */
        @Override
        protected final void onCancelled() {}
    }
}
