/*
 * Drives an Android screen that lists one fixed audio playlist and controls its playback through a
 * bound AudioService, while a bound AudioCacheService downloads tracks and reports each row's
 * cache state. The playlist is either built on the main thread from resource arrays or, when it is
 * expandable, loaded or expanded by Audio239937_PlaylistManager, whose local broadcasts hand the
 * result back through its static current-playlist slot. onStart binds both services and registers
 * four local receivers, onStop undoes each of these, and onServiceConnected decides whether this
 * screen adopts the service's playlist or hands its own over. Row context menus use group ids to
 * pick downloads, sharing, sound setting behind a two-step permission flow, and a track-info
 * dialog that background tasks fill through the shared trackInfo fields.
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
 * Acts as click listener for the control-bar buttons and as the playlist adapter's context-menu
 * and row-click callback; refreshList passes this activity to the PlaylistAdapter constructor for
 * these roles.
 */
public class Audio239937 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    private static boolean debugFlag = true;
    /**
     * Static, so one state object is shared by all instances of this activity; checkActivityState
     * passes it this activity and the key "none".
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();
    /**
     * Background color of the player controls; written only by applyColors when it receives a base
     * color other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Text most recently passed to setTrackTitle, recorded even when the title view is absent. It
     * is saved under StatusText and compared with the no_track string to decide whether a new
     * now-playing text may overwrite the title.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected; it stays null until the first
     * connection, most callers check it for null before use, and onDestroy drops it.
     */
    private AudioService audioService;
    /**
     * Each receiver field doubles as a registration flag: onStart registers only when the field is
     * null and onStop unregisters and nulls it, so repeated start and stop cycles do not register
     * a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again when the connection arrives; onStop
     * unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption allowed and dropped in onStop, so a running sync stops at its
     * next per-track cancellation check.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the inflated track-info layout, created by onCreateDialog for dialog 2;
     * refreshTrackInfoViews fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text; it is saved only while the dialog is showing and
     * reapplied after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the track-info dialog contents between a fetch and the dialog's
     * preparation, and are saved and restored with the instance state so a recreated dialog shows
     * the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up. It is parcelled
     * into the saved state, so a restart during a fetch makes onCreate treat the screen as showing
     * track info and pass a zero age to loadPlaylist.
     */
    AudioItem pendingItem;
    /**
     * Background task of the current info fetch; the progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Last stream URL whose metadata fetch failed with one of the two error codes
     * TrackInfoLoadListener watches; volatile, so a write made on another thread is seen here.
     * isNewTrackInfoUrl compares against it to skip refetching that URL.
     */
    volatile String lastInvalidUrl;
    /**
     * True when the track resource arrays must be expanded by the playlist manager rather than
     * built directly; restored from saved state, and it gates reloading in onRestart and saving in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList and onServiceConnected start track 0 as soon as both the playlist and
     * the service exist, then clear it.
     */
    private boolean pendingAutoScroll;
    /**
     * Raised when the instance is retained for a configuration change and lowered again in
     * onPause.
     */
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, present only when needRefreshAction kept it in the menu; while it is
     * null, spinner requests are deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it,
     * and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; cleared by the dialog's OK and
     * cancel handlers and required by refreshTrackInfoViews before it touches any view.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. After onServiceConnected, playTrack or a manager broadcast it
     * can be the very object the AudioService plays, so index and state changes made through
     * either side show up in the other.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingDownload;
    /**
     * View references are looked up lazily on first use; onStop nulls the seek bar and the title
     * view so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index handed to NowPlayingFormatter.getTitle when no share text could be built from the
     * service or the playlist.
     */
    int currentTrackIndex = -1;
    /**
     * Sound request waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, or -1 for
     * none. It and the matching track index are saved across recreation because the permission
     * dialogs and the settings screen answer asynchronously.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Reloaded from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of the toast on screen instead of
     * queuing another one behind it.
     */
    private Toast toast = null;
    /**
     * Starting colors, kept until updateColors derives them from the toolbar theme or from a
     * supplied accent.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBinding is raised before bindService is called so a second onStart does not bind
     * again; onStop unbinds when either flag is set, which also covers a bind whose connection has
     * not yet arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context-menu sound and share entries: populateContextMenu adds an entry, and
     * onContextItemSelected acts on it, only while its gate is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Blink phase: each timer tick applies the current value to the time view and then flips it.
     */
    private boolean trackTitleBlinkOn = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row to start from the AutoPlayTrack extra, -1 meaning none. It is consumed once, by
     * onServiceConnected or refreshList, whichever first finds both the playlist and the service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection for the AudioService bind made in onStart or playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service instance, so the activity calls the
            // service's methods directly.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // The control bar is refreshed before the playlist sync below, so it reflects whatever
            // the service is doing at connect time.
            refreshPlaybackUi();
            // A service paused on this playlist makes the elapsed time blink, as a Paused
            // broadcast would.
            if ((null != audioService) && isPlayingThisPlaylist() &&
                    (AudioService.PlaybackState.Paused == audioService.getPlayerState()))
            {
                startTimeBlink();
            }
            if (null != playlist && null != audioService)
            {
                // See if the current playlist is the same as the AudioService's
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds a non-empty playlist that matches this one, a
                // non-empty one that differs, or none. Only the first and last change anything
                // here; a different non-empty service playlist is left as it is.
                if (null != servicePlaylist && servicePlaylist.size() != 0)
                {
                    // Adopting the service's object keeps a single shared instance, so its current
                    // index and player state drive the rows.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Use the service playlist
                        playlist = servicePlaylist;
                        // Zeroing the start position and clearing the resume flag keeps the
                        // service from resuming an earlier position the next time it starts a
                        // track.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        // Load the Playlist into the RecyclerView again to sync it with
                        // the AudioService's Playlist
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != listAdapter)
                        {
                            // Rebinds the adapter to the same object the service plays.
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // An empty or absent service playlist is replaced by this one, ready for the
                    // next play command.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // Auto-play goes ahead only when the service is stopped, or paused on another
                // list; paused on this list keeps the user's place. Example: service paused on
                // this playlist at track 7 with AutoPlayTrack 2 leaves track 7 paused.
                if (autoPlayTrackIndex >= 0)
                {
                    // Start playing from the specified track index unless this list is in use
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    // Reset so the request runs at most once, even when the condition above
                    // declined it.
                    autoPlayTrackIndex = -1;
                    pendingAutoScroll = false;
                }
                else if (pendingAutoScroll)
                {
                    // Start playing from track 0 right away
                    playTrack(0);
                    pendingAutoScroll = false;
                }
            }
            // The indicators follow the stored modes, which the playlist shared with the service
            // now carries as well.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; the service reference is kept as it was.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service started and bound in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file name is set before the per-activity file is passed to
            // mergeAndDeleteCache.
            cacheService.setCurrentFile("audio_cache.dat");
            // See if we need to merge caches
            cacheService.mergeAndDeleteCache("Audio239937_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // A lost connection also drops the pending download reference.
            cacheServiceBound = false;
            pendingDownload = null;
        }
    };

    /**
     * Each tick of the blink timer toggles the elapsed-time view between visible and invisible,
     * which is how the paused state is shown.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // currentTimeView is found lazily by setCurrentTime, so a tick before the first time
            // update has nothing to toggle.
            if (null == currentTimeView)
            {
                return;
            }
            // Example: with the flag false the view is hidden and the flag becomes true, so the
            // next tick shows it again.
            if (trackTitleBlinkOn)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            trackTitleBlinkOn = !trackTitleBlinkOn;
        }
    });

    /**
     * Refreshes the seek bar and elapsed time, then reposts itself one second later while the
     * service is playing; once playback pauses or stops the chain ends until refreshPlaybackUi
     * posts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (null == audioService)
            {
                return;
            }
            // onStop nulls seekBar, which also ends the chain because nothing is reposted from
            // here.
            if (null != seekBar)
            {
                int trackPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has none, so the time reads 0:00.
                if (trackPosition != -1)
                {
                    seekBar.setProgress(trackPosition);
                    setCurrentTime(TimeFormatter.format(trackPosition));
                }
                else
                {
                    seekBar.setProgress(trackPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    // Check the position again in a second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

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
        return getString(R.string.Audio239937_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent;
        // The manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio239937_activity_title);
        // The control bar is a stub inflated here; with NO_ID the inflated layout keeps its own
        // root id, and when inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is optional in the layout, so a listener is attached only when the view
        // exists.
        if (null == playButton)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton)
        {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (null != stopButton)
        {
            stopButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatButton)
        {
            repeatButton.setOnClickListener(this);
        }

        // Setup recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, so updates can skip a full
        // relayout of the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // See if we're coming back from a configuration change
        boolean restoringTrackInfo;
        // A non-null bundle means the activity is being recreated; every key read here is written
        // by onSaveInstanceState.
        if (null != savedInstanceState)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastInvalidUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as showing track info, which later selects a
            // zero max age for the playlist file.
            if (null != pendingItem)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the last title so the bar shows it before the service connects.
            if (null != statusText)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The -1 defaults mean no permission step was pending.
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingPermissionTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }
        else
        {
            restoringTrackInfo = false;
        }

        // See what Intent we have
        intent = getIntent();
        // AutoPlayTrack asks for playback from a given row once the service and the playlist are
        // both ready.
        if (null != intent)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoScroll = false;

        // See if the PlaylistManager is running
        boolean serviceIsRunning = Audio239937_PlaylistManager.isActive(this);
        if (!serviceIsRunning)
        {
            // See if the playlist file needs to be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio239937_track_types, R.array.Audio239937_track_files);

            if (playlistExpandable)
            {
                // Expandable lists get the refresh action, so the user can rebuild them on demand.
                needRefreshAction = true;
                long maxAge;
                // Example: a fresh start with no dialog passes 86400000 ms, which is 24 × 60 × 60
                // × 1000, so a saved file under a day old can be reused; restoring track info
                // passes 0 instead.
                if (!showingTrackInfo && !restoringTrackInfo)
                {
                    // Allow the saved file to live for up to a day
                    maxAge = 86400000L;
                }
                else
                {
                    // Load the file right away
                    maxAge = 0L;
                }
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED;
                // PlaylistManagerReceiver starts expandPlaylist on the latter.
                loadPlaylist(maxAge);
            }
            else
            {
                // Build the playlist here on the main thread
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same id is used in expandPlaylist; keep the two in step.
                builder.id = "Audio239937/playlist_351664_214224_239937";
                // Tracks come from the file, title, description and type resource arrays.
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio239937_track_files,
                        R.array.Audio239937_track_titles,
                        R.array.Audio239937_track_descriptions,
                        R.array.Audio239937_track_types);
                // Shuffle and repeat come from the stored preferences, so a freshly built list
                // starts in the user's modes.
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The playlist records this activity's class name as its owner.
                trackBuilder.ownerClass = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else
        {
            // While the manager is working its current playlist is shown as it is; it may be null
            // until the manager finishes, in which case the list stays empty for now.
            playlist = Audio239937_PlaylistManager.getCurrentPlaylist();
            if (null != playlist)
            {
                refreshList();
            }
            // Only a fresh start recomputes expandability; a recreated activity keeps the restored
            // flags.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio239937_track_types, R.array.Audio239937_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu may not exist yet, in which case showRefreshSpinner only records the
            // request for onCreateOptionsMenu.
            if (Audio239937_PlaylistManager.isExpanding(this))
            {
                // Currently expanding the Playlist right now
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer, AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display)
        {
            lastRotation = display.getRotation();
        }
        // -1 asks updateColors for theme-derived colors.
        updateColors(-1);
    }

    /**
     * Sets the accent and tint colors and applies them to the controls. An argument of -1 derives
     * the accent from the toolbar theme, and if that theme attribute is absent the previous accent
     * stays. The tint is the inactive variant of the accent, or the accent itself when there is no
     * toolbar theme.
     */
    private void updateColors(int accentColor)
    {
        if (accentColor == -1)
        {
            // Auto color
            int toolbarThemeAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0)
            {
                int[] toolbarTextColor = ThemeUtils.getToolbarColors(this, toolbarThemeAttr);
                this.accentColor = ThemeUtils.getActiveColor(toolbarTextColor);
            }
        }
        else
        {
            // User-selected color
            this.accentColor = accentColor;
        }
        tintColor = this.accentColor;
        int toolbarThemeAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0)
        {
            int[] toolbarTextColor = ThemeUtils.getToolbarColors(this, toolbarThemeAttr);
            tintColor = ThemeUtils.getInactiveColor(toolbarTextColor, this.accentColor);
        }
        // Play, pause, skip, title and time views take the accent; the shuffle and repeat
        // indicators start in the tint, and updateShuffleButton and updateRepeatButton switch the
        // active ones to the accent.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (null != playButton)
        {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (null != pauseButton)
        {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (null != trackTitleTextView)
        {
            trackTitleTextView.setTextColor(this.accentColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (null != currentTimeTextView)
        {
            currentTimeTextView.setTextColor(this.accentColor);
        }
        ImageView previousButton = (ImageView) findViewById(R.id.prev);
        if (null != previousButton)
        {
            previousButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (null != nextButton)
        {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator)
        {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator)
        {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (null != totalTimeTextView)
        {
            totalTimeTextView.setTextColor(this.accentColor);
        }
    }

    /**
     * A baseHex of -1 leaves the control-bar background unchanged; themeAccentHex always goes to
     * updateColors, where -1 means a theme-derived accent.
     */
    @Override
    protected final void applyColors(int baseHex, int themeAccentHex)
    {
        if (baseHex != -1)
        {
            controlsBackgroundColor = baseHex;
            LinearLayout playerFrame = (LinearLayout) findViewById(R.id.music_controls);
            if (playerFrame != null)
            {
                playerFrame.setBackgroundColor(controlsBackgroundColor);
            }
        }
        updateColors(themeAccentHex);
    }

    /**
     * Lowercases the type name and appends the suffix, giving audio_event.
     */
    private static String analyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService
        if (!serviceBound && !serviceBinding)
        {
            // Skipped while a connection exists or a bind is pending, since playTrack may already
            // have started one.
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent(
                    "com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for music playback broadcasts
        if (null == audioServiceReceiver)
        {
            // Playback broadcasts for state, now-playing text, position, track change and errors,
            // all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for SetRingtoneService broadcasts
        if (null == setRingtoneReceiver)
        {
            // Result and error broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter(
                    "com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register for PlaylistManager events
        if (null == playlistManagerReceiver)
        {
            // Load, not-loaded, save, expand and error results from the playlist manager.
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev18.hebrewaudiobible.Audio239937.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239937.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239937.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheServiceBound)
        {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            startService(cacheIntent);
            // bindService's result becomes the bound flag, so a bind that was refused is not
            // unbound in onStop.
            cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == audioCacheServiceReceiver)
        {
            // Each of these four cache actions simply redraws the rows.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Without a service on this playlist this shows the no-track state; onServiceConnected
        // refreshes the bar again once the connection arrives.
        refreshPlaybackUi();
    }

    /**
     * Coming back after a stop: for expandable lists an EXPANDED manager status expands again and
     * a SAVED one reloads the file with a one-day allowance; other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio239937_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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

    /**
     * Stores the scroll row, player state and current track each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainedForConfigChange = false;
    }

    /**
     * Reloads the content ad into the same container that onCreate uses.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        // Check for new ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is not started while the manager is already saving or expanding, and needs a
        // playlist to hand over.
        if (playlistExpandable && null != playlist && !Audio239937_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (null != cacheTask)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding covers a pending bind as well as a completed one.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (null != audioServiceReceiver)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (null != audioCacheServiceReceiver)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These views are looked up again after a restart by refreshPlaybackUi and setTrackTitle.
        trackTitleView = null;
        seekBar = null;

        // Stop blinking; onServiceConnected starts it again on the next start while paused
        if (null != blinkHelper)
        {
            blinkHelper.stop();
        }
        // Forced visible in case a blink tick left the time hidden.
        if (null != currentTimeView)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        hideRefreshSpinner();
    }

    /**
     * Cancels any info fetch and drops the fetch item and service reference before the base
     * teardown.
     */
    @Override
    protected void onDestroy()
    {
        if (null != infoTask)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate; renaming a key needs both sides changed
     * together.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only an active fetch stores its item, so the key's presence marks a fetch in progress.
        if (null != pendingItem)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInvalidUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is open and found; otherwise
        // onCreate reads the default 0.
        if (showingTrackInfo && null != trackInfoView)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (null != v)
            {
                trackInfoScrollY = v.getScrollY();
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
        outState.putInt("PendingPermissionType", pendingPermissionRequest);
        outState.putInt("PendingPermissionTrack", pendingPermissionTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands expansion to the playlist manager service. A builder with this screen's id, modes and
     * owner, with no tracks added here, becomes the manager's current playlist, and the intent
     * names the four track arrays and the JSON file. SAVE_AFTER_EXPANDING makes the manager save
     * the result, which comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        // Expand the Playlist file and save it without blocking the main thread.
        // Show the progress spinner on the toolbar
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239937.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio239937_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio239937/playlist_351664_214224_239937";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio239937_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239937_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239937_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239937_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239937_track_types);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239937_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is hidden again by PLAYLIST_EXPANDED, by an ERROR_EXPANDING status, or in
        // onStop.
        showRefreshSpinner();
    }

    /**
     * Refresh the list
     */
    private void refreshList()
    {
        // Binds the playlist to the list, restores the saved scroll row and runs any pending
        // auto-play; without a RecyclerView it does nothing.
        if (null == recyclerView)
        {
            return;
        }
        // The first call creates the adapter with this activity as its listener; later calls swap
        // the playlist into the existing adapter.
        if (null == recyclerView.getAdapter())
        {
            // First time
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio239937));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex lives in the activity's own preferences, written by savePlaybackState; 0 is
        // used before anything was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // See if we need to start playing the playlist
        if (null != playlist && null != audioService)
        {
            // Auto-play needs both the playlist and the service; when the service connects later,
            // onServiceConnected makes the same decision.
            if (autoPlayTrackIndex >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: service stopped, play; paused on another list, play; paused on this
                // list or still playing, leave it alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    // Start playing from the specified track index right away
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without an auto-play request or a pending scroll there is nothing more to do,
                // and the flag is left as it is.
                if (!pendingAutoScroll)
                {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    // Start playing from track 0 right away
                    playTrack(0);
                }
            }
            pendingAutoScroll = false;
        }
    }

    /**
     * Row-click callback from the adapter; negative indices are ignored.
     */
    @Override
    public final void onTrackSelected(int trackIndex)
    {
        if (trackIndex < 0)
        {
            return;
        }

        // Start playing the playlist at the specified index
        playTrack(trackIndex);

        String event = analyticsEvent();
        String label = getString(R.string.Audio239937_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239937");
    }

    /**
     * Starts playback at a row. The playlist's current index moves first, so the service, given
     * the same object, starts there. The item comes from the adapter, and nothing is sent when it
     * or the service is absent. If the service is not bound, the same start intent is used to
     * bind; otherwise the control bar refreshes right away.
     */
    private void playTrack(int trackIndex)
    {
        if (null != playlist)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (null != adapter)
        {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (null != item && null != audioService)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            // The play action and service class come from the service instance, and TRACK_INDEX
            // carries the row.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // Set up the track title when the AudioService comes up
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the per-activity file
     * that holds listIndex and playback state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, this playlist, the indicator and the stored
     * preference, then toasts the message when it is non-empty; menu choices pass null and stay
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (null != audioService)
        {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatButton(mode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the choice is on disk before the call returns.
                editor.commit();
            }
        }
        if (null != message && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's playlist. Entering SHUFFLE
     * reshuffles this list; the service list is reshuffled only when it does not hold the same
     * items, so a shared list keeps the order just drawn.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (null != playlist)
        {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE while already shuffled draws a new order.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Set up a random track order
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (null != audioService)
        {
            serviceList = audioService.getPlaylist();
        }
        if (null != serviceList)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean newOrder;
                if (null == playlist)
                {
                    newOrder = true;
                }
                else
                {
                    // Example: the service on another playlist gives hasSameItems false, so that
                    // list gets its own shuffle.
                    newOrder = !serviceList.hasSameItems(playlist);
                }
                if (newOrder)
                {
                    // Set up a random track order
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleButton(mode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Reads the repeat mode from the named preferences, defaulting to OFF when none was stored;
     * the playlist, service and OFF fallbacks below are reached only when no preferences object
     * came back.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode r = null;
        if (null != prefs)
        {
            r = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (null == r)
        {
            if (null != playlist)
            {
                r = playlist.repeatMode;
            }
            else if (null != audioService)
            {
                r = audioService.getRepeatMode();
            }
            else
            {
                r = Playlist.RepeatMode.OFF;
            }
        }
        return r;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode s = null;
        if (null != prefs)
        {
            s = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (null == s)
        {
            if (null != playlist)
            {
                s = playlist.shuffleMode;
            }
            else if (null != audioService)
            {
                s = audioService.getShuffleMode();
            }
            else
            {
                s = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return s;
    }

    /**
     * Stores the first fully visible row and, when there is a playlist, its player state name and
     * current index in the activity's own preferences; nothing is stored without a layout manager.
     */
    private void savePlaybackState()
    {
        if (null != layoutManager)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example a single tall row,
            // so 0 is stored instead.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor)
                {
                    editor.putInt("listIndex", listIndex);

                    if (null != playlist)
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
     * Initializes the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The base menu is inflated first; the share and refresh items are then kept or removed
        // according to the flags.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Decide whether to show the Share menu item
        if (shareMenuAllowed)
        {
            // When sharing is allowed the share item is pinned to the action bar with its share
            // icon; otherwise it is removed from the menu.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (null != shareMenuItem)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != shareMenuItem)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable lists, and keeping its reference lets
        // showRefreshSpinner expand it.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if (startProgressWhenReady)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class appends its common items and supplies the return value.
        return super.addCommonMenuItems(inflater, menu);
    }

    /**
     * Runs before each display of the menu, so the radio checks match the stored modes even after
     * a control-bar button changed them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleItem)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (null != shuffleSubMenu)
            {
                int defaultItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    defaultItem = R.id.shuffle_mode_off;
                }
                else
                {
                    defaultItem = R.id.shuffle_mode_on;
                }
                MenuItem defaultMenuItem = shuffleSubMenu.findItem(defaultItem);
                if (null != defaultMenuItem)
                {
                    defaultMenuItem.setChecked(true);
                }
            }
        }

        // Check the repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatItem)
        {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (null != repeatSubMenu)
            {
                int defaultItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any other value check the off item.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        defaultItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        defaultItem = R.id.repeat_mode_all;
                        break;
                    default:
                        defaultItem = R.id.repeat_mode_off;
                        break;
                }
                MenuItem defaultMenuItem = repeatSubMenu.findItem(defaultItem);
                if (null != defaultMenuItem)
                {
                    defaultMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Responds to user selection of an option. Options not handled here are passed
     * to the parent method.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The repeat choices need a playlist; without one they fall through to the parent
            // handler.
            case R.id.repeat_mode_off:
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // handled stays false for the shuffle items, so they also reach the parent handler.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The scroll row is saved before the list is rebuilt, so refreshList can return to it.
            case R.id.refresh:
            {
                handled = true;
                savePlaybackState();
                expandPlaylist();

                String event = analyticsEvent();
                String label = getString(R.string.Audio239937_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239937");
                Analytics.logEvent("Audio", "Refresh", null);
                break;
            }
            // Stop goes to the service as a start command carrying its stop action.
            case R.id.stop:
                handled = true;
                if (null != audioService)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            // Share text comes from the service's track when it has one: the now-playing text,
            // skipped when it is the no_track string, plus the source for URL items. Otherwise the
            // playlist's current item goes through buildShareText, and an empty result falls back
            // to a title for currentTrackIndex.
            case R.id.share:
            {
                handled = true;
                String shareText = "";
                if (null != audioService && audioService.hasTrack())
                {
                    // Playing a specific audioItem, so find the current track info
                    String nowPlaying = audioService.getNowPlayingText();
                    if (null != nowPlaying && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        // Example: now playing Psalm 23 from a URL item gives the listening_to
                        // sentence with Psalm 23, then a space, then the URL.
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (null != audioItem && audioItem.isUrl())
                    {
                        // Playing an item via a URI
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += audioItem.source;
                    }
                }
                else if (null != playlist && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                            NowPlayingFormatter.getTitle(this, currentTrackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service and a playlist both exist and the service's playlist counts as
     * the same by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the per-row menu. Each entry's group id names the action and its item id is the row
     * index, which onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification
     * sound, 3 alarm, 4 share, then the cache actions.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index)
    {
        // Invalid rows get no entries at all.
        if (null == playlist || !playlist.isValidIndex(index))
        {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtones additionally need a phone-capable device.
        if (ringtoneAllowed && isPhoneCapable())
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
        // cancelled while queued or downloading (13) and deleted from it once there (19).
        if (null != item && item.isDownloadable() && !item.type.isLiveStream())
        {
            // Without a bound cache service the empty cache item's flags decide which entries
            // appear.
            CacheItem cacheItem = null != cacheService ? cacheService.getItem(item.source) : CacheItem.empty();
            if (cacheItem.saved)
            {
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
            else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
            {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            }
            else
            {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Dispatches on the group id set by populateContextMenu, with the row index in the item id.
     * Groups handled here return true even when a guard skipped the action; unknown groups and an
     * item id of -1 go to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId())
        {
            // Sound entries need WRITE_SETTINGS first; the storage-permission step follows, either
            // at once or after the settings screen returns to onActivityResult.
            case 1:
                // Set ringtone
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        saveWithStoragePermission(1, index);
                    }
                    else
                    {
                        // Need to ask the user for WRITE_SETTINGS permission
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                // Set notification sound
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        saveWithStoragePermission(2, index);
                    }
                    else
                    {
                        // Need to ask the user for WRITE_SETTINGS permission
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                // Set alarm sound
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        saveWithStoragePermission(3, index);
                    }
                    else
                    {
                        // Need to ask the user for WRITE_SETTINGS permission
                        requestWriteSettings(3, index);
                    }
                }
                break;
            // Track info: the item is stored and the progress dialog shown, and onPrepareDialog
            // for that dialog starts the fetch.
            case 6:
                // Show track info
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        // Progress dialog while the track info is retrieved
                        showDialog(3);
                    }
                }
                break;
            // Shares a single row's text, with the same fallback title as the menu's share item.
            case 4:
                // Share
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (null != playlist)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem)
                        {
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to,
                                        NowPlayingFormatter.getTitle(this, currentTrackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != intent)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download and play
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so neither one matches and replaces an earlier PendingIntent built from
                        // an equal intent. Both are immutable, as Android 12 and later require a
                        // mutability flag.
                        int requestCode = RequestCodes.next();
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                        // The play intent carries what the service needs to start this row without
                        // this screen: index, player type, playlist id, the manager's action
                        // prefix, title, and a pending intent that reloads the saved playlist
                        // JSON.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                        if (null != currentPlaylist)
                        {
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio239937_PlaylistManager.getActionPrefix());
                        if (null != title && !title.isEmpty())
                        {
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio239937_PlaylistManager.createLoadIntent(this,
                                "Audio239937_playlist.json");
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));
                        // Handed to the cache service together with the download as the action to
                        // run for auto-play.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
                        if (null != playPendingIntent)
                        {
                            if (null != cacheService)
                            {
                                cacheService.enqueueDownload(audioItem.source, false, true, playPendingIntent);
                            }
                            else
                            {
                                // Start the cache service and then download the track
                                Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                // Unbound route: a DOWNLOAD start command with AUTOPLAY true and
                                // the same pending intent.
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(intent);
                            }
                            String event = analyticsEvent();
                            String label = getString(R.string.Audio239937_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239937");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: called directly when the cache service is bound, otherwise sent as a
            // DOWNLOAD command with AUTOPLAY false.
            case 12:
                // Download
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (null != cacheService)
                        {
                            // The cache service is already running, access it directly
                            cacheService.download(audioItem.source);
                        }
                        else
                        {
                            // Start the cache service and then download the track
                            Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; otherwise nothing happens.
            case 13:
                // Cancel download
                if (null != playlist && null != cacheService)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem)
                    {
                        cacheService.cancelDownload(audioItem.source);
                    }
                }
                break;
            // Groups 14 and 15 both start the row the way a row click does.
            case 14:
            case 15:
            {
                // Play stream or local file
                playTrack(index);
                String event = analyticsEvent();
                String label = getString(R.string.Audio239937_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239937");
                break;
            }
            // Pause acts only when the row is the current track of the service's playlist.
            case 16:
                // Pause
                if (null != audioService && null != playlist)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSameIndex = false;
                    if (isSamePlaylist)
                    {
                        isSameIndex = playlist.isCurrentIndex(index);
                    }
                    if (isSamePlaylist && isSameIndex)
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Stop
                if (null != audioService && null != playlist)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSameIndex = false;
                    if (isSamePlaylist)
                    {
                        isSameIndex = playlist.isCurrentIndex(index);
                    }
                    if (isSamePlaylist && isSameIndex)
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            // Rewinding the current track seeks the service to 0 and zeroes its cached position;
            // any other row only has its cached position zeroed. The rows redraw whenever either
            // of these ran.
            case 18:
                // Set progress to 0
                if (null != audioService && null != playlist)
                {
                    boolean isCurrent = false;
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSameIndex = false;
                    if (isSamePlaylist)
                    {
                        isSameIndex = playlist.isCurrentIndex(index);
                    }
                    if (isSamePlaylist && isSameIndex)
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (null != cacheService)
                        {
                            cacheService.setPlaybackPosition(playlist.getSource(index), 0);
                        }
                        isCurrent = true;
                    }
                    else if (null != cacheService)
                    {
                        cacheService.setPlaybackPosition(playlist.getSource(index), 0);
                        isCurrent = true;
                    }
                    if (isCurrent)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly when bound, otherwise through a DELETE start
            // command.
            case 19:
                // Delete download
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem)
                    {
                        if (null != cacheService)
                        {
                            cacheService.deleteDownload(audioItem.source);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Second step of setting a sound. The request is stored first because the rationale dialog and
     * the permission result answer later. Without storage permission it shows a rationale or
     * requests at once with the sound code as request code; with it, the sound is set immediately
     * and the pending request is cleared.
     */
    private void saveWithStoragePermission(int requestCode, int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        boolean hasPermission = ContextCompat.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // Show an explanation to the user, then try again
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored sound code, so
                                // onRequestPermissionsResult knows which sound to set.
                                ActivityCompat.requestPermissions(Audio239937.this,
                                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Don't set
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Don't set
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            else
            {
                // The permission request will trigger onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
                return;
            }
        }
        else
        {
            // We already have permission, so set the sound
            switch (requestCode)
            {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; a
     * cancelled dialog goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Finishes a storage request made by saveWithStoragePermission, whose request code names the
     * sound. The pending request is cleared afterwards for every code, including the codes passed
     * to the parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted, so set the ringtone
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted, so set the notification tone
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted, so set the alarm tone
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * First step of setting a sound: explains why WRITE_SETTINGS is needed, then opens the system
     * screen for this package with request code 50, and the pending request waits for
     * onActivityResult.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        // Setting the ringtone requires the WRITE_SETTINGS permission,
        // so request it explicitly
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Go to the Settings app
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Don't set
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                // Don't set
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Before API 23 the permission is granted at install time, so there is no runtime check and
     * true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean hasRightToWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasRightToWriteSettings = Settings.System.canWrite(this);
        }
        return hasRightToWriteSettings;
    }

    /**
     * Shows stream info from a fetch callback; the dialog work is posted to the main-thread
     * handler. The task state is cleared first, so the progress dialog's cancel listener no longer
     * finds a task to cancel.
     */
    void showTrackInfoAsync(final AudioItem item, final StreamMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;
        if (null != handler)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    // No metadata gives a title-only dialog with no trackInfoShoutcast section.
                    if (null == metadata || metadata == StreamMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String separator = System.getProperty("line.separator");
                        // Example: item Radio with song Hymn gives Radio, two line separators,
                        // then Hymn.
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline by a non-zero streamStatus, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                                getString(metadata.streamStatus != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners)
                                + separator + getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    // Streams have no artist, album or year here, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Track info dialog
                    showDialog(2);
                    // The analytics label records whether the URL differs from the last one that
                    // failed.
                    if (isNewTrackInfoUrl(item.source))
                    {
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
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; the
     * dialog is refreshed this way each time it is prepared.
     */
    void refreshTrackInfoViews()
    {
        // Returns early when the dialog is not meant to show or its view has not been built.
        if (!showingTrackInfo || null == trackInfoView)
        {
            return;
        }
        // Set the title (the track name)
        TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (null != v)
        {
            if (null != trackInfoTitle && trackInfoTitle.length() > 0)
            {
                v.setText(trackInfoTitle);
            }
            else
            {
                // An empty title shows a placeholder instead of hiding the line.
                v.setText(getString(R.string.track_has_no_title));
            }
        }
        // Each remaining section is a heading, a divider line and a text view, shown together when
        // its field is non-empty and hidden together otherwise; null counts as empty.
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        v = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (null != trackInfoArtist && trackInfoArtist.length() > 0)
        {
            if (null != artistHeading)
            {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (null != artistLine)
            {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (null != v)
            {
                v.setText(trackInfoArtist);
                v.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (null != artistHeading)
            {
                artistHeading.setVisibility(View.GONE);
            }
            if (null != artistLine)
            {
                artistLine.setVisibility(View.GONE);
            }
            if (null != v)
            {
                v.setVisibility(View.GONE);
            }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        v = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (null != trackInfoAlbum && trackInfoAlbum.length() > 0)
        {
            if (null != albumHeading)
            {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (null != albumLine)
            {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (null != v)
            {
                v.setText(trackInfoAlbum);
                v.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (null != albumHeading)
            {
                albumHeading.setVisibility(View.GONE);
            }
            if (null != albumLine)
            {
                albumLine.setVisibility(View.GONE);
            }
            if (null != v)
            {
                v.setVisibility(View.GONE);
            }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        v = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (null != trackInfoYear && trackInfoYear.length() > 0)
        {
            if (null != yearHeading)
            {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (null != yearLine)
            {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (null != v)
            {
                v.setText(trackInfoYear);
                v.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (null != yearHeading)
            {
                yearHeading.setVisibility(View.GONE);
            }
            if (null != yearLine)
            {
                yearLine.setVisibility(View.GONE);
            }
            if (null != v)
            {
                v.setVisibility(View.GONE);
            }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
        {
            if (null != shoutcastHeading)
            {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (null != shoutcastLine)
            {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (null != v)
            {
                v.setText(trackInfoShoutcast);
                v.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (null != shoutcastHeading)
            {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (null != shoutcastLine)
            {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (null != v)
            {
                v.setVisibility(View.GONE);
            }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        v = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (null != trackInfoDescription && trackInfoDescription.length() > 0)
        {
            if (null != descriptionHeading)
            {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (null != descriptionLine)
            {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (null != v)
            {
                v.setText(trackInfoDescription);
                v.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after the new text is in place, letting the
                // saved offset be reached; it is restored only when a description exists.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (null != scrollView)
                {
                    scrollView.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else
        {
            if (null != descriptionHeading)
            {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (null != descriptionLine)
            {
                descriptionLine.setVisibility(View.GONE);
            }
            if (null != v)
            {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URL except the last one that failed. Only one URL is remembered: after
     * A fails and then B fails, A is fetched again.
     */
    private boolean isNewTrackInfoUrl(String url)
    {
        return (null != url && !url.equals(lastInvalidUrl));
    }

    /**
     * Builds dialog 2 (track info) and dialog 3 (progress while fetching), while other ids go to
     * the parent. A dialog built here is reused until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                // Track info dialog
                LayoutInflater li = LayoutInflater.from(this);
                // Inflated anew with each creation and kept in trackInfoView for
                // refreshTrackInfoViews and the saved scroll offset.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both mark the info as closed, so it is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
            {
                // Progress dialog while the track info is retrieved
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling during a fetch stops the task and removes the dialog, so the next
                // request builds and prepares a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (null != infoTask)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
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
     * Dialog 2 is refilled from the trackInfo fields each time it shows; dialog 3 starts the fetch
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            refreshTrackInfoViews();
        }
        else if (id == 3)
        {
            final AudioItem audioItem = pendingItem;
            // With no item to fetch, removal and the error toast are posted so they run after this
            // preparation finishes.
            if (null == audioItem)
            {
                if (null != handler)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio239937.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }

            // Streams fetch server metadata unless their URL failed last time, in which case a
            // title-only dialog is shown at once.
            if (audioItem.type.isLiveStream())
            {
                // Try to download the metadata for this stream
                if (isNewTrackInfoUrl(audioItem.source))
                {
                    // The result comes back through TrackInfoLoadListener.
                    pendingItem = audioItem;
                    MetadataFetchTask metadataTask = new MetadataFetchTask(
                            new TrackInfoLoadListener(this, audioItem));
                    infoTask = metadataTask;
                    metadataTask.execute(new String[] {audioItem.source});
                    return;
                }
                // Don't try to download the metadata for this stream
                showTrackInfoAsync(audioItem, StreamMetadata.empty());
                return;
            }

            // Files and assets read their tags in the background and report through the callback
            // below.
            pendingItem = audioItem;

            // Clears the task state immediately, then fills the fields and swaps dialogs on the UI
            // thread. A missing or empty tag title falls back to the item title, and null tags
            // leave album, artist and year empty.
            MetadataCallback tagsCallback = new MetadataCallback()
            {
                @Override
                public void onMetadataLoaded(final TrackMetadata tags)
                {
                    infoTask = null;
                    pendingItem = null;
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            if (null != tags && null != tags.title && tags.title.length() > 0)
                            {
                                trackInfoTitle = tags.title;
                            }
                            else
                            {
                                trackInfoTitle = audioItem.title;
                            }
                            // Non-null tags are copied as they are, null fields included, which
                            // refreshTrackInfoViews treats as empty.
                            trackInfoAlbum = null != tags ? tags.album : "";
                            trackInfoArtist = null != tags ? tags.artist : "";
                            trackInfoYear = null != tags ? tags.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
            };
            // Assets are opened as file descriptors, with paths relative to the assets folder.
            if (audioItem.isAsset())
            {
                // Asset file
                AssetInfoTask assetInfoTask = new AssetInfoTask(tagsCallback);
                infoTask = assetInfoTask;
                try
                {
                    String relativePath = audioItem.source;
                    // Example: folder audio and source a.mp3 open audio/a.mp3; a null or empty
                    // folder leaves the source unchanged.
                    String folder = playlist != null ? playlist.folder : null;
                    // Get path to asset file, relative to the assets folder
                    if (null != folder && !"".equals(folder))
                    {
                        relativePath = folder + "/" + relativePath;
                    }
                    AssetFileDescriptor assetFd = getAssets().openFd(relativePath);
                    assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
                }
                catch (IOException e)
                {
                    // An asset that cannot be opened still gets a dialog, with blank tags, through
                    // TrackInfoErrorRunnable.
                    e.printStackTrace();
                    if (null != handler)
                    {
                        handler.post(new TrackInfoErrorRunnable(this, audioItem));
                    }
                }
                return;
            }

            // Local file
            FileInfoTask fileTask = new FileInfoTask(tagsCallback);
            // Other items are read by path from their source.
            infoTask = fileTask;
            fileTask.execute(new String[]{audioItem.source});
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen: when the permission is now
     * held and both pending values are set, the flow resumes at the storage step; when it is not
     * held, the request is dropped. The parent runs for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the WRITE_SETTINGS screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                {
                    // We now have permission to write settings, so save to the settings
                    saveWithStoragePermission(pendingPermissionRequest,
                            pendingPermissionTrack);
                }
            }
            else
            {
                // Canceled
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Without a TelephonyManager the device is treated as phone-capable.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null == tm)
        {
            return true;
        }
        return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Last step: checks that external storage is mounted, the row is valid and not a live stream
     * and, for ringtones, that the device has a phone; SetRingtoneService then receives the item,
     * folder and sound type. Each failure shows a toast naming the sound type.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        String extStorage = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorage))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (null != playlist)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
            {
                item = playlist.getItem(trackIndex);
            }
            if (null != item)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!isPhoneCapable() && (soundType == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Let the SetRingtoneService save and set the sound in the background
                Intent saveIntent;
                saveIntent = new Intent(this, SetRingtoneService.class);
                saveIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                saveIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                saveIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE",
                        soundType);
                startService(saveIntent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names a sound type for messages; only the three RingtoneManager types used here are
     * accepted, and any other value throws.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String soundTypeName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundTypeName;
    }

    /**
     * Formats an item for sharing: title, then artist, year and album in parentheses when present,
     * then the source for URL items; with no title, just the source. A non-empty result is wrapped
     * in the listening_to string, and an empty one stays empty so callers apply their fallback.
     */
    private String buildShareText(AudioItem item)
    {
        String shareText = "";
        if (null != item)
        {
            shareText = item.title;
            if (null != shareText && shareText.length() > 0)
            {
                String trackArtist = item.artist;
                String trackYear = item.year;
                String trackAlbum = item.album;
                // Add artist, year, and album, if any
                boolean haveTrackArtist = false;
                boolean haveTrackYear = false;
                boolean haveTrackAlbum = false;
                if (null != trackArtist && trackArtist.length() > 0)
                {
                    haveTrackArtist = true;
                }
                if (null != trackYear && trackYear.length() > 0)
                {
                    haveTrackYear = true;
                }
                if (null != trackAlbum && trackAlbum.length() > 0)
                {
                    haveTrackAlbum = true;
                }
                // Example: artist A and year 2001 give Title (A, 2001); year 2001 and album B give
                // Title (2001, B); album B alone gives Title (B).
                if (haveTrackArtist || haveTrackYear || haveTrackAlbum)
                {
                    shareText += " (";
                    if (haveTrackArtist)
                    {
                        shareText += trackArtist;
                        if (haveTrackYear)
                        {
                            shareText += ", " + trackYear;
                        }
                        if (haveTrackAlbum)
                        {
                            shareText += ", " + trackAlbum;
                        }
                    }
                    else if (haveTrackYear)
                    {
                        shareText += trackYear;
                        if (haveTrackAlbum)
                        {
                            shareText += ", " + trackAlbum;
                        }
                    }
                    else if (haveTrackAlbum)
                    {
                        shareText += trackAlbum;
                    }
                    shareText += ")";
                }
                // Add the URL, if it's playing from a stream
                if (item.isUrl())
                {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }
                    shareText += item.source;
                }
            }
            else
            {
                shareText = item.source;
                if (null == shareText || shareText.length() <= 0)
                {
                    // Just use the empty string
                    shareText = "";
                }
            }
        }
        shareText = shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
        return shareText;
    }

    /**
     * Handles the control bar; each service command is a start command built from the service's
     * own action names, so nothing is sent before the service is known.
     */
    @Override
    public void onClick(View view)
    {
        if (null == view)
        {
            return;
        }
        int buttonId = view.getId();
        String event;
        String label;
        if (buttonId == R.id.play)
        {
            // Play button
            if (null != audioService)
            {
                // Play hands this playlist to the service and starts at its current index, or at 0
                // without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                        (null != playlist ? playlist.getCurrentIndex() : 0));
                startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                event = analyticsEvent();
                label = getString(R.string.Audio239937_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239937");
            }
        }
        else if (buttonId == R.id.pause)
        {
            // Pause button
            if (null != audioService)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (buttonId == R.id.stop)
        {
            // Stop button
            if (null != audioService)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (buttonId == R.id.prev)
        {
            // Previous button
            if (isPlayingThisPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                // With the service on another list, previous and next only move this list's
                // current index and redraw the rows, without starting playback.
                if (null != playlist)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (buttonId == R.id.next)
        {
            // Next button
            if (isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (null != playlist)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (buttonId == R.id.indicator_shuffle)
        {
            // Shuffle button
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, each with a toast.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (buttonId == R.id.indicator_repeat)
        {
            // Repeat button
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with
            // a toast.
            switch (repeatMode)
            {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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
     * Expands the refresh action view as a progress indicator; before the menu exists it only
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshSpinner()
    {
        if (null != refreshMenuItem)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and drops any deferred request.
     */
    private void hideRefreshSpinner()
    {
        if (null != refreshMenuItem)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. With no service, or one on another list, the bar
     * is disabled and zeroed, shows no_track and the rows redraw. Otherwise it sets the range,
     * title, times and play or pause button, posts the progress updater while playing, and
     * installs a seek listener.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar)
        {
            if (null == audioService || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // A real title already showing in a live title view is kept instead of being
                // replaced by the now-playing text.
                boolean setTitle = true;
                if (null != trackTitleView && null != statusText)
                {
                    if (!statusText.equals(getString(R.string.no_track)))
                    {
                        setTitle = false;
                    }
                }
                if (setTitle)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Set up the current and total track time
                int trackPosition = audioService.getCurrentPosition();
                // -1 from the service means no position or no duration yet; both then show 0:00.
                if (trackPosition != -1)
                {
                    seekBar.setProgress(trackPosition);
                    setCurrentTime(TimeFormatter.format(trackPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int trackLength = audioService.getDuration();
                if (trackLength != -1)
                {
                    setTotalTime(TimeFormatter.format(trackLength));
                }
                else
                {
                    setTotalTime("0:00");
                }

                // Each call while playing posts another updater.
                if (audioService.isPlaying())
                {
                    // Update the progress again in a second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags act here; the service seeks only when it plays this
                    // playlist, but the time label follows the thumb either way.
                    if (fromUser && null != audioService)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            // Set the position in the audioService
                            audioService.seekTo(progress);
                        }
                        // Set the value in the display
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved JSON if it is younger than the given age; the answer
     * comes back as a broadcast.
     */
    private void loadPlaylist(long maxFileAgeMillis)
    {
        // Try to load the playlist from a saved file
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239937.PlaylistManager.action.LOAD", null,
                this, Audio239937_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239937_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxFileAgeMillis);
        startService(intent);
    }

    /**
     * The playlist becomes the manager's current playlist before the SAVE command, which names the
     * same JSON file used by loading and expansion.
     */
    private void savePlaylist()
    {
        // Save the playlist in the background
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239937.PlaylistManager.action.SAVE", null,
                this, Audio239937_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239937_playlist.json");
        Audio239937_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause; playing counts only when the service plays this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean serviceIsPlaying)
    {
        boolean isPlaying = (serviceIsPlaying && isPlayingThisPlaylist());
        if (null == playButton)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the current icon with the accent; other modes reset the shuffle icon and use
     * the inactive tint.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the accent; OFF
     * and other values use the repeat icon in the inactive tint.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatButton)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(
                            this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are dropped; otherwise the shared toast takes the new text and is
     * shown again.
     */
    private void showToast(String message)
    {
        if (null != message && message.length() > 0)
        {
            if (null == toast)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time)
    {
        if (null == totalTimeView)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (null == currentTimeView)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded first, so the title survives recreation even when no view is found.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (null == trackTitleView)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blink timer and leaves the elapsed time visible; used for every state other than
     * paused.
     */
    private void startTitleBlink()
    {
        if (null != blinkHelper && null != currentTimeView)
        {
            // Stop blinking
            blinkHelper.stop();
            // Make sure the current time is visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the elapsed-time blink for the paused state.
     */
    private void startTimeBlink()
    {
        if (null != blinkHelper)
        {
            blinkHelper.start();
        }
    }

    /**
     * True only when the cache service resolves the name to a path and that file exists.
     */
    private boolean cachedFileExists(String fileName)
    {
        return null != cacheService && null != fileName && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Zeroes the bar and elapsed time on a stop, looking the bar up again when its reference was
     * cleared.
     */
    private void resetSeekBar()
    {
        if (null == seekBar)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Lets a newly loaded list take over from the service's list when both are the same playlist.
     * If the service holds another object, the new list's current index moves to the item being
     * played and its player state is copied; a different playlist returns early and leaves the
     * service untouched. The service then plays from the new object.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (null != audioService && null != newPlaylist)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist)
            {
                Playlist.validate();
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Point the new playlist at the item the service is playing
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item actually
                    // playing; otherwise that item is searched in the new list, first as an item,
                    // then by source.
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (null != playingItem)
                        {
                            // Example: a service item with source X at old index 4, with X at
                            // index 5 in the new list, makes 5 current.
                            serviceIndex = newPlaylist.indexOf(playingItem);
                            if (serviceIndex == -1)
                            {
                                serviceIndex = newPlaylist.indexOfSource(playingItem.source);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(serviceIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Set the playback state to match what's playing
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Also reached when the service had no playlist at all.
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
     * Leaving the app through the home key triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Reconciles each cache entry with the files on disk and the service's playback state in the
     * background, returning whether the rows need redrawing. activity must be set before execute,
     * and the loop checks isCancelled for each track so a cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio239937 activity;

        @Override
        protected final Boolean doInBackground(Void... args)
        {
            boolean refresh = false;
            // No playlist or no cache service means nothing to reconcile.
            if (null == activity.playlist || null == activity.cacheService)
            {
                return new Boolean(refresh);
            }

            boolean cacheEnabled = CacheSettings.isEnabled();
            boolean downloadWhenQueued = CacheSettings.isAutoDownloadEnabled();

            boolean hasService = null != activity.audioService;
            AudioItem serviceItem = null;
            boolean isSamePlaylist = false;
            if (hasService)
            {
                isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // On another playlist the empty item matches no row, so no track counts as
                // playing.
                serviceItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
            }

            int listMax = activity.playlist.size();
            for (int trackIndex = 0; trackIndex < listMax && !isCancelled(); trackIndex++)
            {
                AudioItem item = activity.playlist.getItem(trackIndex);
                if (null == item)
                {
                    continue;
                }
                String key = item.source;
                boolean isPlayingCachedTrack = hasService && item.isSameItem(serviceItem);
                // Entries the cache has not loaded skip the state repair and get only the playing
                // check below.
                if (activity.cacheService.isLoaded(key))
                {
                    CacheItem existingItem = activity.cacheService.getItem(key);
                    // A saved entry whose file is gone, or with caching turned off, loses its
                    // saved flag.
                    if (existingItem.saved)
                    {
                        if (!(cacheEnabled && activity.cachedFileExists(key)))
                        {
                            // The file was deleted, so unset its saved flag
                            activity.cacheService.setSaved(key, false);
                            refresh = true;
                        }
                    }
                    else if (existingItem.state == CacheItem.CacheState.DOWNLOADED)
                    {
                        if (cacheEnabled && activity.cachedFileExists(key))
                        {
                            // The file exists, so mark it as saved
                            activity.cacheService.setSaved(key, true);
                        }
                        else
                        {
                            // The file was deleted, so set its status to READY
                            activity.cacheService.setStatus(key, CacheItem.CacheState.READY);
                        }
                        refresh = true;
                    }
                    // Service-dependent repair: queued tracks are retried when auto-download is
                    // on, and tracks marked playing or streaming that are not the current one
                    // become STOPPED.
                    if (hasService)
                    {
                        CacheItem.CacheState status = existingItem.state;
                        if (downloadWhenQueued && status == CacheItem.CacheState.QUEUED)
                        {
                            // Try again to download the track
                            if (item.isDownloadable() && !item.type.isLiveStream())
                            {
                                activity.cacheService.download(item.source);
                            }
                        }
                        else if ((status == CacheItem.CacheState.PLAYING ||
                                status == CacheItem.CacheState.STREAMING) &&
                                (!isSamePlaylist || !isPlayingCachedTrack))
                        {
                            // This track is no longer being played
                            activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                            refresh = true;
                        }
                    }
                }
                // The current track's entry follows the service: STREAMING or PLAYING while
                // playing, PAUSED when paused.
                if (isSamePlaylist && isPlayingCachedTrack)
                {
                    // The AudioService is playing this track
                    if (activity.audioService.isPlaying())
                    {
                        if (activity.audioService.isStreaming())
                        {
                            activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                        }
                        else
                        {
                            activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                        }
                        refresh = true;
                    }
                    else if (activity.audioService.isPaused())
                    {
                        activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                        refresh = true;
                    }
                }
            }

            return new Boolean(refresh);
        }

        /**
         * Redraws only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean needsRefresh)
        {
            if (!isCancelled() && needsRefresh.booleanValue() && null != activity.recyclerView)
            {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (null != listAdapter)
                {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Broadcast receiver that gets notified by the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service plays this playlist, so playback started
         * elsewhere leaves these controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                // Playback state has changed
                String stateName = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // The state extra carries the enum constant's name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState)
                {
                    // Stopped zeroes the bar, shows play, stops blinking and blanks the title
                    // unless it already reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (null != statusText &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing rebuilds the bar, which also starts the progress updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    // Preparing shows the new title and the pause button at 0:00 before audio
                    // starts.
                    case Preparing:
                        if (null != audioService)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (null != seekBar)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so the playing row updates.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                if (null != seekBar)
                {
                    int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra(
                        "com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, any other text blanks the title
                // unless it already reads no_track.
                if (null == nowPlaying || nowPlaying.length() == 0)
                {
                    // Default to "no track"
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    // Clear the title when playback has stopped
                    if (null != audioService &&
                            audioService.getPlayerState() == AudioService.PlaybackState.Stopped &&
                            null != statusText && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do for now
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action))
            {
                // Errors are shown in the title line.
                String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (null != message)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Broadcast receiver for AudioCacheService events
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every cache broadcast redraws all rows.
            if (null != recyclerView && null != recyclerView.getAdapter())
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Broadcast receiver that gets notified by the PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's current playlist. Whether
         * the service played this playlist is judged against the old list before it is replaced,
         * and a service with no playlist counts as playing it.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239937.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // The Playlist is now loaded
                boolean playingThisPlaylist = true;
                if (null == audioService || (null != audioService.getPlaylist()
                        && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio239937_PlaylistManager.getCurrentPlaylist();
                if (null != loadedList)
                {
                    // Stored modes override whatever the loaded file carried.
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    // Load the Playlist into the RecyclerView
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // The loaded list, now carrying the stored modes, is written back.
                    savePlaylist();

                    // Hands the new object to the service when it was on this playlist.
                    if (playingThisPlaylist)
                    {
                        // Set the playlist in the AudioService to the same state as this one
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    // If the AudioService is currently paused, make the play time blink
                    if (null != audioService && isPlayingThisPlaylist() &&
                            (AudioService.PlaybackState.Paused == audioService.getPlayerState()))
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No saved Playlist, start expanding it
                expandPlaylist();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239937.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // The Playlist has now been expanded
                boolean playingThisPlaylist = true;
                if (null == audioService || (null != audioService.getPlaylist()
                        && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio239937_PlaylistManager.getCurrentPlaylist();
                // Unlike loading, no save follows, since expansion was started with
                // SAVE_AFTER_EXPANDING.
                if (null != loadedList)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    // Load the Playlist into the RecyclerView
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (playingThisPlaylist)
                    {
                        // Set the playlist in the AudioService to the same state as this one
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshSpinner();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239937.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
                // The Playlist has now been saved
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239937.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String statusName = intent.getStringExtra(
                        "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (null == statusName)
                {
                    return;
                }
                // Only an expansion error needs UI work: it hides the spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status)
                {
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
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

    /**
     * Broadcast receiver that gets notified by the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Receives the RINGTONE_SET and ERROR results registered in onStart.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Called when the service has finished setting a sound
            String action = intent.getAction();
            boolean isError = !"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action) &&
                    "com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Result listener for stream metadata fetches; static, with an explicit reference to the
     * owning activity.
     */
    static final class TrackInfoLoadListener implements MetadataFetchTask.ResultListener
    {
        final Audio239937 owner;
        final AudioItem item;

        TrackInfoLoadListener(Audio239937 audio, AudioItem item)
        {
            this.owner = audio;
            this.item = item;
        }

        @Override
        public final void onSuccess(StreamMetadata metadata)
        {
            // Success shows the info dialog through the owner's posted dialog work.
            owner.showTrackInfoAsync(item, metadata);
        }

        /**
         * Other error codes leave lastInvalidUrl unchanged, so that URL is tried again next time.
         */
        @Override
        public final void onError(String url, int status)
        {
            // Remember the URL that failed with one of these error codes
            if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
                owner.lastInvalidUrl = url;
        }
    }

    /**
     * Does the same dialog switch as the tags callback of onPrepareDialog, but always blanks artist,
     * album, year and Shoutcast. Title and description still come from the item.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        final Audio239937 owner;
        final AudioItem item;

        TrackInfoErrorRunnable(Audio239937 audio, AudioItem item)
        {
            this.owner = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // The progress dialog is removed first, then the fields are blanked.
            owner.removeDialog(3);
            owner.clearTrackInfo();
            // Runs against the blanked fields, and only while the info dialog is marked as
            // showing.
            owner.refreshTrackInfoViews();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // applyTrackInfo copies the blank artist, album and year into pendingItem when one is
            // set, so later share text for that item has no tags, and it clears the task state.
            owner.applyTrackInfo();
            // Display updatable dialog of audio metadata
            owner.showingTrackInfo = true;
            // Dialog 2 is prepared again with the item's title and description.
            owner.showDialog(2);
            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
}
