/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, next and previous requests to AudioService
 * by starting it with action intents while also staying bound to it. Playback state comes back as
 * local broadcasts, which AudioServiceReceiver turns into seek bar, time, title and button
 * updates. PlaylistManagerReceiver swaps in playlists that Audio239187_PlaylistManager loads,
 * expands or saves as JSON. A second bound service, AudioCacheService, holds per-track download
 * state that the context menu reads and changes, and its broadcasts redraw the rows. Binding and
 * receiver registration happen in onStart and are undone in onStop, and shuffle and repeat modes
 * persist in SharedPreferences.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own PlaylistAdapter listener for row taps and long-press menus, and the
 * click listener for each player control that onCreate finds in the layout.
 */
public class Audio239187
        extends AndromoActivity
        implements PlaylistAdapter.ContextMenuListener, View.OnClickListener, PlaylistAdapter.ItemClickListener {

    /**
     * Names the SharedPreferences file that getPrefs opens, holding REPEAT_MODE and PLAYLIST_MODE;
     * changing the string loses the saved modes. The list scroll row is kept elsewhere, in
     * getPreferences().
     */
    public static final String PREFS_NAME = "com.example.dev18.hebrewaudiobible.AudioActivity";

    /**
     * Forms the package: uri in requestWriteSettingsAccess, so the system write-settings page
     * opens for the package named here.
     */
    private static final String PACKAGE_NAME = "com.dalvitix.dev18.hebrewaudiobible";

    // constants for saved instance state
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * The key strings only need to agree between onSaveInstanceState and onCreate; they are not
     * stored anywhere longer-lived than the saved instance state.
     */
    private static final String LAST_TRACK_INFO_HTML = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    // constants for intent extras
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Codes 1 to 3 double as the pending permission type: requestStorageAccess and
     * onRequestPermissionsResult map each one to a RingtoneManager type, so they must stay
     * distinct from each other and from REQUEST_CODE_WRITE_SETTINGS, which onActivityResult
     * matches.
     */
    private static final int REQUEST_CODE_STORAGE_MEDIA = 1;
    private static final int REQUEST_CODE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_STORAGE_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs that onCreateDialog and onPrepareDialog switch on: preparing
     * DIALOG_PROGRESS starts a metadata fetch, and DIALOG_TRACK_INFO shows what the fetch found.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Context-menu group ids; onContextItemSelected switches on the group and takes the row index
     * from the item id. Groups 14 to 19 appear there as bare literals, so a new constant must not
     * reuse any value already in that switch.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;

    private static final int STREAMING_GROUP = 11;
    private static final int CUSTOM_DOWNLOAD_GROUP = 12;
    private static final int CUSTOM_DELETE_GROUP = 13;

    /**
     * Static, so one ActivityState is shared by every instance of this activity;
     * checkActivityState hands it the current instance.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    /**
     * Assigned only in applyColors when a primary color other than -1 arrives; it paints the music
     * controls background.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a new title may replace the one shown.
     */
    private String statusText;

    @Override
    protected final boolean checkActivityState() {
        return activityState.check(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio239187_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A primary color of -1 leaves the controls background untouched, but applyToolbarColors still
     * runs with secondaryColor as its argument, and a secondaryColor of -1 makes it read the theme
     * instead.
     */
    @Override
    protected final void applyColors(int primaryColor, int secondaryColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(secondaryColor);
    }

    /**
     * Used as the analytics category by the logEvent calls in this class; the nested callbacks
     * pass the same value as a literal.
     */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Returns "audio_event": "Audio" lower-cased is "audio", then "_event" is appended.
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is created and registered with localBroadcastManager in onStart only when its
     * field is null, and unregistered and nulled in onStop, so a non-null field means a registered
     * receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * audioService is set on connect and cleared only in onDestroy, so after onStop it can still
     * hold a reference while serviceBound is false.
     */
    private AudioService audioService;
    private boolean serviceBound;

    /**
     * cacheBound takes bindService's return value in onStart and is set again on connect, so it is
     * true while a binding is only pending; onStop unbinds only when it is true.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the track arrays need Audio239187_PlaylistManager to expand them. It decides
     * between loadPlaylist and building the playlist directly, gates the save in onStop and the
     * reload in onRestart, and survives recreation.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set; while it is null,
     * showRefreshAction can only record progressWhenReady for later.
     */
    private MenuItem refreshMenuItem;

    /**
     * pendingItem is the item whose info is being fetched; it is saved as a Parcelable so a
     * recreated activity knows a fetch was under way. pendingTask is that fetch, cancelled in
     * onDestroy and when the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Holds the URL of the last stream whose fetch ended with one of the two errors handled in
     * TrackInfoResultListener.onError; isNewTrackHtml compares against it so that stream skips the
     * network next time.
     */
    volatile String lastTrackInfoHtml;

    // Shared playlist
    private Playlist playlist;

    // Audio player info
    private TextView totalTimeView;
    /**
     * Found lazily by the setters. trackTitleView is nulled in playTrackAt and onStop so the next
     * setTrackTitle looks it up again, and refreshPlaybackUi treats a null trackTitleView as a
     * title still to be loaded.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * seekBar is looked up in refreshPlaybackUi and nulled in onStop; progressUpdater reposts
     * itself only while it is non-null.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to NowPlayingFormatter.getTitle when share text is otherwise empty; this class only
     * reads it.
     */
    int selectedIndex = -1;

    /**
     * Reused by showToast so a new message replaces the one on screen instead of queuing another
     * toast.
     */
    private Toast toast;

    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed once,
     * either on service connect or in refreshPlaylistView, whichever first has both a playlist and
     * a service.
     */
    private int autoPlayIndex = -1;
    private boolean pendingAutoPlay;

    /**
     * Both start at a fixed value and are replaced by applyToolbarColors at the end of onCreate;
     * secondaryColor is derived from primaryColor there.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private static boolean autoPlayEnabled = true;

    /**
     * Fixed flags that decide which entries populateContextMenu adds and which groups
     * onContextItemSelected acts on; ringtone, notification and alarm start false.
     */
    private boolean showShareIcon = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Display rotation read once in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;

    /**
     * Created with the thread that constructs the activity, the main thread, so runnables posted
     * from fetch callbacks touch views there.
     */
    private final Handler handler = new Handler();

    // state saved when activity is recreated due to configuration change
    private boolean needRefreshAction;
    /**
     * progressWhenReady records that the refresh spinner was requested before the menu item
     * existed, and onCreateOptionsMenu replays it. retainingInstance is set in
     * onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean progressWhenReady;
    private boolean retainingInstance;

    private TrackInfoLoader pendingPlaylistLoad;

    /**
     * A ringtone, notification or alarm request waiting on a permission prompt or the
     * write-settings screen; -1 means none. Both are saved across recreation so the request
     * outlives the trip to system settings.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * True while dialog 2 should be showing; its OK and cancel listeners clear it. onCreate reads
     * it so that a recreated activity asks for a playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Content view of dialog 2, replaced each time that dialog is created; updateTrackInfoViews
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog, applied after layout by updateTrackInfoViews and reset
     * to 0 for each new track.
     */
    int trackInfoScrollY;

    // track info dialog parameters
    String trackInfoTitle;
    /**
     * Text shown by dialog 2; a null or empty value hides the matching heading, divider and text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Defaults to STREAM and is read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Overridden with an empty body and no call to super.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Sets up views and listeners, restores saved state, then gets the playlist one of three ways:
     * by asking the playlist manager to load it, by building it directly from resource arrays, or
     * by waiting on work the manager already has under way. Colors are applied last so the
     * controls inflated here get tinted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239187_activity_title);

        // With NO_ID as the inflated id, the inflated view keeps whatever id its own layout gives
        // it, and the stub leaves the hierarchy. applyColors later looks up R.id.music_controls as
        // a LinearLayout and skips the tint when it is absent.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are toggled by visibility in setPlayPauseVisible, which repeats this lazy
        // lookup.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Controls missing from the layout are skipped; onClick tells the rest apart by view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip some layout passes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Local copy that also turns true while a track-info fetch is pending, so the playlist max
        // age below is 0 in either case.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null)
        {
            // recreating due to configuration change
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = this.showingTrackInfo;
            this.lastTrackInfoHtml = savedInstanceState.getString(LAST_TRACK_INFO_HTML);
            // A non-null pendingItem tells onCreate that track info was being fetched when the
            // activity was torn down.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null)
            {
                // track info is still being fetched
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restores the last status so it stays visible until the service connects and
            // refreshPlaybackUi rewrites it.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
            // These two keys are spelled inline rather than through constants; onSaveInstanceState
            // uses the same strings.
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        final Intent intent = getIntent();
        // Only a fresh launch reads the autoplay extra; on recreation autoPlayIndex stays -1 so
        // the chosen track is not started again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        pendingAutoPlay = false;

        // initialize playlist
        if (!Audio239187_PlaylistManager.isActive(this))
        {
            // isExpandable inspects the type and file arrays. When it is true, the manager has to
            // expand them, the playlist field stays null for now, and the result comes back later
            // as PLAYLIST_LOADED or PLAYLIST_EXPANDED.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239187_track_types, R.array.Audio239187_track_files);
            if (playlistExpandable)
            {
                // use Audio239187_PlaylistManager to expand and load playlist
                needRefreshAction = true;

                // accept a playlist up to a day old unless the track info dialog
                // is showing or being prepared
                long maxAgeMillis = (!this.showingTrackInfo && !showingTrackInfo) ?
                        DateUtils.DAY_IN_MILLIS : 0;

                // The manager replies by broadcast: PLAYLIST_LOADED installs the result, and
                // PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist.
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // tracks are explicitly specified, load them directly into a playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This id must match the one in expandPlaylist.
                expander.id = "Audio239187/playlist_351664_214224_239187";
                // addTracks returns the expander to configure. Shuffle and repeat come from
                // preferences, so a rebuilt playlist keeps the user's modes.
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Audio239187_track_files, R.array.Audio239187_track_titles,
                        R.array.Audio239187_track_descriptions, R.array.Audio239187_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClass = getClass().getName();
                // refreshPlaylistView creates the adapter on this first call and starts autoplay
                // only if a service is already bound.
                playlist = trackExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // On recreation playlistExpandable and needRefreshAction come from the bundle; only a
            // fresh start with an active manager recomputes them here.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio239187_track_types, R.array.Audio239187_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While the manager is still expanding, only the spinner is shown; the playlist
            // arrives through PLAYLIST_EXPANDED.
            if (Audio239187_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
            else if (playlistExpandable && Audio239187_PlaylistManager.isSavingOrExpanding(this))
            {
                // ask the manager for the saved playlist once its save is done
                loadPlaylist((!this.showingTrackInfo && !showingTrackInfo) ?
                        DateUtils.DAY_IN_MILLIS : 0);
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to read the color from the theme.
        applyToolbarColors(-1);
    }

    /**
     * A color of -1 means take the toolbar theme's active color; any other value is used as is.
     * secondaryColor is the theme's inactive color derived from primaryColor, or primaryColor
     * itself when the theme lacks the toolbar attribute. Most controls get primaryColor; shuffle
     * and repeat get secondaryColor, which updateShuffleIcon and updateRepeatIcon switch to
     * primaryColor for an active mode.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1)
        {
            // get color from theme
            int toolbarAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            // With color -1 and no toolbar theme attribute, primaryColor keeps whatever value it
            // had.
            if (toolbarAttr != 0)
            {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, toolbarAttr));
            }
        }
        else
        {
            // explicit color
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        int toolbarAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarAttr != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbarAttr), primaryColor);
        }

        ImageView playButtonIcon = (ImageView) findViewById(R.id.play);
        if (playButtonIcon != null)
        {
            // SRC_IN keeps each icon's alpha shape and replaces its color, so the black icons take
            // primaryColor.
            playButtonIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonIcon = (ImageView) findViewById(R.id.pause);
        if (pauseButtonIcon != null)
        {
            pauseButtonIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(primaryColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
        {
            timeText.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null)
        {
            totalTimeLabel.setTextColor(primaryColor);
        }
    }

    /**
     * On connect it brings the UI up to date with the service, reconciles the service's playlist
     * with this one, and then consumes any autoplay request.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder serviceBinder)
        {
            // The binder is expected to be a ServiceBinder holding a reference to the service; if
            // the reference is empty, audioService stays null and the null checks below skip the
            // rest.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist checks, so the UI first reflects whatever the service is
            // playing at connect time.
            refreshPlaybackUi();

            // if we are playing this playlist and its state is paused, then start blinker
            if ((audioService != null) && isPlayingPlaylist() &&
                    (audioService.getPlayerState() == AudioService.PlaybackState.Paused))
            {
                if (titleBlinker != null)
                {
                    titleBlinker.start();
                }
            }

            // A service with no playlist gets this one at position 0 without resuming. A service
            // already on the same playlist lends its instance, so this screen and the service then
            // share one object and its current index.
            if ((playlist != null) && (audioService != null))
            {
                Playlist playingPlaylist = audioService.getPlaylist();
                if ((playingPlaylist == null) || (playingPlaylist.size() == 0))
                {
                    // AudioService has no playlist yet, so set the current one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                else if (playlist.isSamePlaylist(playingPlaylist))
                {
                    // turns out we're playing the shared playlist after all
                    playlist = playingPlaylist;

                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }

                if (autoPlayIndex >= 0)
                {
                    // play the specified track unless the service plays or is paused on this playlist
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrackAt(autoPlayIndex);
                    }
                    // Cleared whether or not the track played, so a later reconnect does not start
                    // it again.
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    // calling playTrackAt() updates track title
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons show the saved preference modes, which getShuffleMode and getRepeatMode
            // read before the service's.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Set when bindService is called so onStart does not bind a second time before the connection
     * arrives; onStop unbinds when either this or serviceBound is true.
     */
    private boolean bindingStarted = false;

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder serviceBinder)
        {
            final ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // Confirms the connection; onStart already set cacheBound from bindService's return
            // value.
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio239187_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName className)
        {
            cacheBound = false;
            // Any pending playlist load is dropped together with the connection.
            pendingPlaylistLoad = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible; BlinkTimer sets the pace. It
     * starts for the Paused state and is stopped by startTitleBlink, which leaves the time
     * visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        // Starts false, so the first tick hides the time. The flag persists across stop and start,
        // so a restarted blink may begin by showing it.
        private boolean titleBlinkVisible = false;

        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (titleBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Reads the position from the service and reposts itself one second later through seekBar, but
     * only while the service reports playing; refreshPlaybackUi starts the chain. A position of -1
     * is passed to the SeekBar, which clamps it to 0, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // update progress bar
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // if still playing, schedule next update
                    if (audioService.isPlaying())
                    {
                        // When playback stops the chain ends; a later Playing broadcast calls
                        // refreshPlaybackUi, which posts it again.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * In the background, reconciles the cache service's per-track records with files on disk and
     * with the service's playback state, then redraws the list if any record changed. owner has to
     * be set before execute, because the task reads owner's fields directly.
     */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean>
    {
        Audio239187 owner;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean updateView = false;

            // synchronize cache with playlist
            if ((owner.playlist != null) && (owner.audioCacheService != null))
            {
                // Read once per run, so a settings change applies from the next run.
                final boolean useCache = CacheSettings.isEnabled();
                final boolean queueCache = CacheSettings.isAutoDownloadEnabled();

                AudioItem currentItem = null;

                // Without an audio service only file existence is checked: a saved record whose
                // file is gone is unsaved, and a DOWNLOADED record is marked saved or reset to
                // READY.
                if (owner.audioService == null)
                {
                    // bulk update without a service to check current state
                    final int playlistSize = owner.playlist.size();

                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++)
                    {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        // check if item is cached
                        final String itemUri = item.source;
                        // isLoaded guards getItem; playlist items with no cache record are
                        // skipped.
                        if (owner.audioCacheService.isLoaded(itemUri))
                        {
                            final CacheItem cacheItem = owner.audioCacheService.getItem(itemUri);
                            // A file counts only when caching is enabled, the record names a
                            // non-empty file and that path exists. With caching turned off, every
                            // saved record therefore looks missing and gets unsaved.
                            if (cacheItem.saved)
                            {
                                // if file doesn't exist then decrement use count to delete old file
                                boolean fileExists = (useCache && (owner.audioCacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        new File(owner.audioCacheService.getPath(itemUri)).exists());
                                if (!fileExists)
                                {
                                    owner.audioCacheService.setSaved(itemUri, false);
                                    updateView = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // if file doesn't exist then change state to none
                                boolean fileExists = (useCache && (owner.audioCacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        new File(owner.audioCacheService.getPath(itemUri)).exists());
                                // A DOWNLOADED record is promoted to cached when its file exists
                                // and reset to READY otherwise. Either way the view is redrawn.
                                if (fileExists)
                                {
                                    owner.audioCacheService.setSaved(itemUri, true);
                                }
                                else
                                {
                                    owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.READY);
                                }
                                updateView = true;
                            }
                        }
                    }

                    return new Boolean(updateView);
                }

                // When the service plays another playlist, currentItem is AudioItem.empty(), and
                // the isPlayingPlaylist tests below also stop any row from being marked as
                // playing.
                boolean isPlayingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                currentItem = isPlayingPlaylist ? owner.audioService.getCurrentItem() :
                        AudioItem.empty();

                final int playlistSize = owner.playlist.size();

                for (int i = 0; (i < playlistSize) && !isCancelled(); i++)
                {
                    final AudioItem item = owner.playlist.getItem(i);
                    if (item == null)
                    {
                        continue;
                    }

                    // check if item is cached
                    final String itemUri = item.source;
                    boolean isCurrentItem = item.isSameItem(currentItem);

                    if (owner.audioCacheService.isLoaded(itemUri))
                    {
                        final CacheItem cacheItem = owner.audioCacheService.getItem(itemUri);
                        if (cacheItem.saved)
                        {
                            // if file doesn't exist then decrement use count to delete old file
                            boolean fileExists = (useCache && (owner.audioCacheService != null) &&
                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                    new File(owner.audioCacheService.getPath(itemUri)).exists());
                            if (!fileExists)
                            {
                                owner.audioCacheService.setSaved(itemUri, false);
                                updateView = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // if file doesn't exist then change state to none
                            boolean fileExists = (useCache && (owner.audioCacheService != null) &&
                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                    new File(owner.audioCacheService.getPath(itemUri)).exists());
                            if (fileExists)
                            {
                                owner.audioCacheService.setSaved(itemUri, true);
                            }
                            else
                            {
                                owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.READY);
                            }
                            updateView = true;
                        }

                        // if download queueing is enabled and the item is queued,
                        // start downloading it
                        final CacheItem.CacheState cacheItemState = cacheItem.state;
                        // With auto-download on, a QUEUED record starts downloading here if its
                        // item is downloadable and not a live stream.
                        if (queueCache && (cacheItemState == CacheItem.CacheState.QUEUED))
                        {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                            {
                                owner.audioCacheService.download(item.source);
                            }
                        }
                        else
                        {
                            // A record still marked PLAYING or STREAMING for a row that is not the
                            // service's current track becomes STOPPED. Example: the service moves
                            // from row 3 to row 4; on the next run row 3 turns STOPPED and row 4
                            // is marked below.
                            if (((cacheItemState == CacheItem.CacheState.PLAYING) ||
                                    (cacheItemState == CacheItem.CacheState.STREAMING)) &&
                                    (!isPlayingPlaylist || !isCurrentItem))
                            {
                                // change state to stopped if it was playing or streaming
                                owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                updateView = true;
                            }
                        }
                    }

                    // mark the item the service is on with its playback state
                    if (isPlayingPlaylist && isCurrentItem)
                    {
                        // A current item that is neither playing nor paused gets no new status
                        // here and keeps the one already recorded.
                        if (owner.audioService.isPlaying())
                        {
                            if (owner.audioService.isStreaming())
                            {
                                owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                            }
                            updateView = true;
                        }
                        else if (owner.audioService.isPaused())
                        {
                            owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                            updateView = true;
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                // there is a playlist but no cache service
                final AudioCacheService cacheService = owner.audioCacheService;
            }

            return new Boolean(updateView);
        }

        /**
         * Runs on the main thread with the unboxed result; a cancelled task gets onCancelled
         * instead, so the isCancelled test is a second guard.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            // update adapter
            if (!isCancelled() && result && (owner.recyclerView != null))
            {
                // for now just redraw everything
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Turns the audio service's local broadcasts into UI updates, but only while the service plays
     * this screen's playlist; broadcasts about another playlist are dropped before the action is
     * read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // if service is not playing this playlist, ignore update
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // and NullPointerException when the extra is missing.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Resets the bar and time, shows play, stops the blink and blanks the title
                    // unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        startTitleBlink();
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Shows the service's now-playing text and asks for the pause button before
                    // audio starts; setPlayPauseVisible still shows play if the service is on
                    // another playlist.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        startTitleBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // refreshPlaybackUi rereads duration and position and restarts
                    // progressUpdater.
                    case Playing:
                        refreshPlaybackUi();

                        setPlayPauseVisible(true);
                        startTitleBlink();

                        break;

                    // Shows play and starts blinking the current time; the blink ends at the next
                    // Stopped, Preparing or Playing state, each of which calls startTitleBlink.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // update adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Each state change redraws every row so the row markers follow the service.
                if (adapter != null)
                {
                    // for now just redraw everything
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped until refreshPlaybackUi has found the seek bar.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track, which matches what
                // the Stopped branch shows.
                String newTitle = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                if ((newTitle == null) || (newTitle.length() == 0))
                {
                    newTitle = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) &&
                            (audioService.getPlayerState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        newTitle = "";
                    }
                }
                setTrackTitle(newTitle);
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the title as it was.
                String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");

                // display message
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered for the cache service's status, downloaded, deleted and loaded broadcasts and
     * reacts the same way to each.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // The rows show each track's cache state.
            if ((recyclerView != null) && (recyclerView.getAdapter() != null))
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's result and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles replies from the playlist manager: a loaded or expanded playlist replaces the
     * current one but keeps the user's shuffle and repeat modes, and is given to the service when
     * the service had no playlist or this one. PLAYLIST_NOT_LOADED starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, because afterwards the comparison would be
                // against the new object. A service with no playlist counts as using this one.
                boolean serviceUsesSharedPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Captured from preferences first so the loaded playlist, which may carry other
                // modes, gets the user's modes written over its own.
                final Playlist.RepeatMode oldRepeat = getRepeatMode();
                final Playlist.ShuffleMode oldShuffle = getShuffleMode();

                // The manager hands over the result through a static getter rather than the
                // intent; null leaves the screen as it was.
                final Playlist loadedPlaylist = Audio239187_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    // Carries the service's current index and player state into the loaded
                    // playlist before the service receives it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only this branch saves; after an expansion no save is needed here because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    if (serviceUsesSharedPlaylist)
                    {
                        // tie AudioService to refreshed playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Done after the swap so isPlayingPlaylist compares against the new playlist.
                    refreshPlaybackUi();

                    // if we are playing this playlist and its state is paused, then start blinker
                    if ((audioService != null) && isPlayingPlaylist() &&
                            (audioService.getPlayerState() == AudioService.PlaybackState.Paused))
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // no playlist available to load; expand playlist
                expandPlaylist();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceUsesSharedPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode oldRepeat = getRepeatMode();
                final Playlist.ShuffleMode oldShuffle = getShuffleMode();

                final Playlist loadedPlaylist = Audio239187_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceUsesSharedPlaylist)
                    {
                        // tie AudioService to refreshed playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239187.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING changes the screen, by hiding the spinner that
                // expandPlaylist showed; valueOf throws for a status name the enum lacks.
                final String result = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (result != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // if the service's playlist is the loaded one, carry its current track and
    // state over, then hand the loaded playlist to the service
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Without a service nothing happens; a service that has no playlist simply receives the
        // loaded one.
        if ((audioService != null) && (loadedPlaylist != null))
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                // Required before isIdenticalTo() is called.
                Playlist.validate();

                // Both callers have just assigned loadedPlaylist to the playlist field, so this
                // compares the service's list with the loaded one. An identical list skips the
                // index repair; one that is not the same playlist returns before the service is
                // touched.
                if (!serviceList.isIdenticalTo(playlist))
                {
                    if (!serviceList.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }

                    // The service list's index is trusted only when its item matches the service's
                    // current item; otherwise the now-playing item is looked up in the loaded
                    // list, first as an item and then by source. Example: the service list says 4
                    // but that row no longer matches; if the current item sits at row 6 of the
                    // loaded list, 6 becomes its current index.
                    int currentIndex = serviceList.getCurrentIndex();
                    if ((currentIndex == -1) ||
                            !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // now playing text is correct but track index is wrong
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null)
                        {
                            currentIndex = loadedPlaylist.indexOf(nowPlayingItem);
                            if (currentIndex == -1)
                            {
                                // try using URI
                                currentIndex = loadedPlaylist.indexOfSource(nowPlayingItem.source);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // -1 or an out-of-range index leaves the loaded list's own current index in
                    // place.
                    if (loadedPlaylist.isValidIndex(currentIndex))
                    {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Player state is copied for identical lists too, so saveListState later records
                // it.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it to
     * Audio239187_playlist.json, then shows the spinner; the answer comes back as
     * PLAYLIST_EXPANDED or ERROR. The skeleton goes through a static setter, so the manager sees
     * whatever was set last.
     */
    private void expandPlaylist()
    {
        // create intent for PlaylistManager to expand the playlist
        Intent playlistIntent = new Intent(
                "com.dalvitix.dev18.hebrewaudiobible.Audio239187.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio239187_PlaylistManager.class);

        // An unexpanded playlist with the current id, modes and owner. It is passed through
        // the static setter, not the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Must match the id used when tracks are loaded directly in onCreate.
        expander.id = "Audio239187/playlist_351664_214224_239187";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        // give playlist manager access to the unexpanded playlist
        Audio239187_PlaylistManager.setPlaylist(expander.build());

        // Only resource ids travel in the intent, not the array contents.
        playlistIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239187_track_files);
        playlistIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239187_track_titles);
        playlistIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239187_track_descriptions);
        playlistIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239187_track_types);
        playlistIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239187_playlist.json");
        playlistIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // A reply that arrives after onStop finds no registered receiver; onRestart checks the
        // manager's status and asks again.
        startService(playlistIntent);

        showRefreshAction();
    }

    /**
     * Puts the current playlist into the adapter, creating the adapter on first call, restores the
     * saved scroll row, then starts autoplay when a playlist and a service both exist. It returns
     * early without touching pendingAutoPlay when there is nothing to autoplay.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed as context and as both adapter listeners.
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio239187));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences savedState = getPreferences(MODE_PRIVATE);
        if (savedState != null)
        {
            // listIndex is written by saveListState in onPause and before a refresh; 0 when
            // nothing was saved.
            int listIndex = savedState.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            // Plays only if the service is stopped or paused on another playlist, so opening the
            // screen does not replace this playlist's paused track. The index is cleared either
            // way.
            if (autoPlayIndex >= 0)
            {
                // play the specified track in the shared playlist
                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isOurPlaylist))
                {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (pendingAutoPlay)
            {
                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isOurPlaylist))
                {
                    // calling playTrackAt() updates track title
                    playTrackAt(0);
                }
            }
            else
            {
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Row tap from PlaylistAdapter; a negative index, such as RecyclerView.NO_POSITION, is
     * ignored.
     */
    @Override
    public final void onTrackSelected(final int index)
    {
        if (index < 0)
        {
            return;
        }

        // play the specified track in the shared playlist
        playTrackAt(index);

        // fire an event with parameters
        final Bundle bundle = new Bundle();
        bundle.putString(getEventKey(),
                getString(R.string.Audio239187_activity_title));
        Analytics.logEvent(getActivityType(), "Play", "Audio239187");
    }

    /**
     * Makes index current in this playlist, gives the service the playlist and starts it with the
     * play action and TRACK_INDEX. The item is checked through the adapter, so with no adapter
     * nothing plays, and with no service only the playlist index changes.
     */
    private void playTrackAt(int index)
    {
        // update Playlist
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // update Adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // AudioService plays AudioItem, so get it from the adapter
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                // The service is set to start position 0 before the play intent is sent.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);

                final Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);

                // play the file
                startService(intent);

                // Clearing trackTitleView makes refreshPlaybackUi treat the title as unset and
                // load it from the service.
                trackTitleView = null;

                // The play intent also serves as the bind intent. When not yet connected, the
                // connection callback refreshes the UI; when connected, it is refreshed here.
                if (!serviceBound)
                {
                    bindingStarted = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    // in case service was already bound, update UI
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * A named file that any component using PREFS_NAME shares, unlike getPreferences, which
     * belongs to this activity alone.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the icon, then stores it under REPEAT_MODE
     * with a synchronous commit; the toast appears only for non-empty text, and the menu passes
     * null.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage)
    {
        // update service state
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        // update playlist
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // update UI
        updateRepeatIcon(mode);

        // save current setting
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }


        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }


    /**
     * Sets the mode on this playlist and separately on the service's playlist; the new order is
     * shuffled when the mode is SHUFFLE, and the mode is then stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage)
    {
        // update shared playlist
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // update service
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service's list is identical to this playlist it was already shuffled
                // above, so a shared object is not shuffled twice.
                boolean keepPlaylist = (playlist != null) && serviceList.isIdenticalTo(playlist);
                if (!keepPlaylist)
                {
                    serviceList.shuffle();
                }
            }
        }

        // update UI
        updateShuffleIcon(mode);

        // save current setting
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * The lookup supplies OFF as its default, so mode is null here only when getPrefs returns
     * null; the playlist and service fallbacks cover that case. A stored name that is not a
     * RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // check saved repeat mode string
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                // otherwise use playlist repeat mode
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                // otherwise use service repeat mode
                mode = audioService.getRepeatMode();
            }
            else
            {
                // fall back to default
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode with SEQUENTIAL as the default; a stored name that is not a
     * ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // check saved playlist mode
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final String shuffleModeName =
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                // otherwise use playlist shuffle mode
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                // otherwise use service shuffle mode
                mode = audioService.getShuffleMode();
            }
            else
            {
                // fall back to default
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, plus the playlist's
     * player state and current index.
     */
    private void saveListState()
    {
        // save list state using SharedPreferences
        if (layoutManager != null)
        {
            // NO_POSITION also comes back when rows exist but none is fully visible, and that case
            // is stored as row 0 too.
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION)
            {
                // empty playlist
                scrollPosition = 0;
            }

            SharedPreferences savedState = getPreferences(MODE_PRIVATE);

            if (savedState != null)
            {
                SharedPreferences.Editor editor = savedState.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", scrollPosition);

                    if (playlist != null)
                    {
                        // last known state in case runtime state is unavailable
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service, registers four local receivers and starts and binds the cache
     * service, each step guarded so a repeated onStart does not duplicate it, then refreshes the
     * player UI with what is already known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // find out which player type we're using
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingStarted)
        {
            // cause service to be started
            bindingStarted = true;
            // Binding with BIND_AUTO_CREATE creates the service but does not deliver this intent
            // to onStartCommand, so the action and PLAYER_TYPE here reach only onBind.
            Intent serviceIntent = new Intent(
                    "com.example.dev18.hebrewaudiobible.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // initialize AudioServiceReceiver
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter =
                    new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // initialize SetRingtoneReceiver
        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter =
                    new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // initialize PlaylistManagerReceiver
        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239187.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239187.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239187.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // bindService returns false when the service cannot be bound, which leaves cacheBound
            // false so the next onStart tries again.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // update player UI for the current playlist
        refreshPlaybackUi();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    /**
     * Runs on every pause, so the stored row and player state are current when the screen is next
     * built.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Reloads the content-area ad after the base class refresh.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * For expandable playlists only: status EXPANDED starts a fresh expansion and SAVED asks for
     * the saved file with a one-day max age; any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio239187_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // already expanded; load playlist if it's more than a day old
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }


    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the cache
     * sync, unbinds both services, unregisters the four receivers and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // save the expandable playlist unless the playlist manager still has work pending
        if (playlistExpandable && !Audio239187_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // stop cache sync AsyncTask
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound || bindingStarted)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingStarted = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Views are dropped so they are looked up again after a restart; progressUpdater stops
        // rescheduling once seekBar is null, after at most one more tick.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears progressWhenReady so it is not replayed by the next
        // menu creation.
        hideRefreshAction();
    }

    /**
     * Cancels any pending track-info task and stops the blinker before the base class tears the
     * activity down; audioService is nulled here, not in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        if (titleBlinker != null)
            titleBlinker.stop();

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks a configuration-change recreation; the base class's object is passed through
     * unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The scroll offset is read from the live dialog only while info
     * is showing; otherwise no offset is written and onCreate restores it as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is running.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(LAST_TRACK_INFO_HTML, lastTrackInfoHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
        savedInstanceState.putInt("PendingPermissionType", pendingPermissionType);
        savedInstanceState.putInt("PendingPermissionTrack", pendingTrackIndex);
    }

    /**
     * Share is forced into the toolbar as an icon, or removed. Refresh exists only when
     * needRefreshAction is set; a spinner requested before the menu existed is shown now through
     * progressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareIcon)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.addCommonMenuItems(inflater, menu);
    }


    /**
     * Each time the menu opens, checks the submenu entries that match the saved modes; an unknown
     * repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            final SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null)
            {
                MenuItem item = shuffleSubmenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                MenuItem item = null;
                switch (mode)
                {
                    case OFF:
                        item = repeatSubmenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = repeatSubmenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = repeatSubmenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = repeatSubmenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items. The shuffle entries leave handled false, so the base class
     * also receives them, and the repeat entries are handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
                handled = true;

                String nowPlayingText = "";

                // The service's text comes first: listening_to wraps the now-playing text, and the
                // URL follows for url items. With nothing playing, the playlist's current item is
                // formatted by buildNowPlayingText, which applies listening_to itself.
                if ((audioService != null) &&
                        (audioService.hasTrack()))
                {
                    // get now playing text from service
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        // check for podcast audio file
                        if (currentItem.isUrl())
                        {
                            if (nowPlayingText.length() > 0)
                            {
                                nowPlayingText = nowPlayingText + " ";
                            }
                            nowPlayingText += currentItem.source;
                        }
                    }
                }
                else if (playlist != null)
                {
                    // if nothing is playing, get now playing text from playlist
                    if (playlist.getCurrentIndex() != -1)
                    {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // prepare share text
                String shareText = nowPlayingText;
                // Empty text falls back to a title from NowPlayingFormatter for selectedIndex.
                if (nowPlayingText.length() == 0)
                {
                    String nowPlaying =
                            NowPlayingFormatter.getTitle(this, selectedIndex);
                    shareText = getString(R.string.listening_to, nowPlaying);
                }

                // create share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            case R.id.refresh:
                handled = true;
                // Saves the scroll row before expanding so refreshPlaylistView can restore it when
                // PLAYLIST_EXPANDED arrives.
                saveListState();
                expandPlaylist();

                final Bundle bundle = new Bundle();
                bundle.putString(getEventKey(),
                        getString(R.string.Audio239187_activity_title));
                // Logged twice, once with the label and once without.
                Analytics.logEvent(getActivityType(), "Refresh", "Audio239187");
                Analytics.logEvent(getActivityType(), "Refresh", null);
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null)
                {
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                break;

            // Shows the no-current-track toast regardless of playback state.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Without a playlist these repeat entries change nothing and fall through to the base
            // class.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service exists and its playlist is the same playlist as this one;
     * receivers, buttons and the seek bar are gated on it.
     */
    private boolean isPlayingPlaylist()
    {
        if (audioService != null)
        {
            if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the long-press menu for a row: each entry's item id is the row index and its group is
     * the action, which onContextItemSelected reads back. An invalid index or missing playlist
     * gives no entries at all.
     */
    @Override
    public final void populateContextMenu(final ContextMenu menu, final int index)
    {
        if (playlist == null)
        {
            return;
        }

        if (!playlist.isValidIndex(index))
        {
            return;
        }

        final AudioItem item = playlist.getItem(index);

        // Track info is offered only for an item that exists; otherwise the header falls back to a
        // generic title.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // add menu items if configuration settings allow
        if (ringtoneAllowed && isPhoneAvailable())
        {
            menu.add(RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            menu.add(NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            menu.add(ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
        }

        // Remote files are downloaded to the audio cache (STREAMING_GROUP then plays it,
        // CUSTOM_DOWNLOAD_GROUP only downloads), cancelled while queued or downloading
        // (CUSTOM_DELETE_GROUP) and deleted from it once there (19).
        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
        {
            // Without a bound cache service the state comes from CacheItem.empty().
            final CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(item.source) : CacheItem.empty();
            if (cacheItem.saved)
            {
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
            else if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING))
            {
                menu.add(CUSTOM_DELETE_GROUP, index, 0, R.string.audio_context_menu_cancel_download);
            }
            else
            {
                menu.add(STREAMING_GROUP, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CUSTOM_DOWNLOAD_GROUP, index, 0, R.string.audio_context_menu_download);
            }
        }
    }


    /**
     * The item id is the row index and the group picks the action; id -1 and unknown groups go to
     * the base class. Each handled group returns true, even when its guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // handle context menu selection
        final int index = item.getItemId();

        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int group = item.getGroupId();
        switch (group)
        {
            // Ringtone, notification and alarm first need write-settings access from Android M on;
            // requestWriteSettingsAccess opens the settings page and onActivityResult continues
            // with requestStorageAccess.
            case RINGTONE_GROUP:
                if (!ringtoneAllowed)
                {
                    break;
                }
                if (canWriteSettings())
                {
                    requestStorageAccess(REQUEST_CODE_STORAGE_MEDIA, index);
                }
                else
                {
                    requestWriteSettingsAccess(REQUEST_CODE_STORAGE_MEDIA, index);
                }
                break;

            case NOTIFICATION_GROUP:
                if (!notificationAllowed)
                {
                    break;
                }
                if (canWriteSettings())
                {
                    requestStorageAccess(REQUEST_CODE_STORAGE_NOTIFICATION, index);
                }
                else
                {
                    requestWriteSettingsAccess(REQUEST_CODE_STORAGE_NOTIFICATION, index);
                }
                break;

            case ALARM_GROUP:
                if (!alarmAllowed)
                {
                    break;
                }
                if (canWriteSettings())
                {
                    requestStorageAccess(REQUEST_CODE_STORAGE_ALARM, index);
                }
                else
                {
                    requestWriteSettingsAccess(REQUEST_CODE_STORAGE_ALARM, index);
                }
                break;

            // Builds the share text through buildNowPlayingText, so the tags saved by a track-info
            // fetch show up here.
            case SHARE_GROUP:
                if (!shareAllowed)
                {
                    break;
                }

                Intent shareIntent = null;

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        String nowPlayingText = buildNowPlayingText(audioItem);

                        // prepare share text
                        String shareText = nowPlayingText;
                        if (nowPlayingText.length() == 0)
                        {
                            String nowPlaying =
                                    NowPlayingFormatter.getTitle(this, selectedIndex);
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }

                        // create share intent
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }
                break;

            // Storing pendingItem and showing DIALOG_PROGRESS starts the fetch: onPrepareDialog
            // reads pendingItem and picks a task by item type.
            case TRACK_INFO_GROUP:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            case STREAMING_GROUP:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable())
                    {
                        // if not a live stream, play it
                        if (!audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own code from RequestCodes.next(). With
                            // flags 0, an existing PendingIntent with the same code and an equal
                            // intent would be reused along with its old extras. Both are immutable,
                            // as Android 12 and later require a mutability flag.
                            final int pendingIntentId = RequestCodes.next();
                            final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

                            // create an intent to pass to the service for starting playback,
                            // and use that to create a pending intent for downloading
                            Playlist itemPlaylist = playlist;
                            // The start intent carries the index, player type, playlist id,
                            // manager prefix and title as extras rather than relying on this
                            // activity's fields.
                            String trackTitle = audioItem.title;
                            final Intent startIntent =
                                    new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                            startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
                            startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                            if (itemPlaylist != null)
                            {
                                startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", itemPlaylist.id);
                            }
                            startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio239187_PlaylistManager.getActionPrefix());

                            if ((trackTitle != null) && !trackTitle.isEmpty())
                            {
                                startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", trackTitle);
                            }

                            // create an intent that can make the playlist manager load the playlist
                            Intent playlistIntent =
                                    Audio239187_PlaylistManager.createLoadIntent(this, "Audio239187_playlist.json");
                            // A second PendingIntent lets the receiver of startIntent ask the
                            // manager to load the saved playlist; it takes its own request code so
                            // it stays distinct from the start intent.
                            startIntent.putExtra(
                                    "com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistIntent, flags));

                            // create a pending intent for the AudioService to use to start playback
                            PendingIntent startPendingIntent =
                                    PendingIntent.getService(this, pendingIntentId, startIntent, flags);

                            // With a bound cache service the download is queued directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true and the start
                            // PendingIntent goes to the cache service.
                            if (startPendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.enqueueDownload(audioItem.source,
                                            false,
                                            true,
                                            startPendingIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                    cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", startPendingIntent);

                                    startService(cacheIntent);
                                }

                                final Bundle bundle = new Bundle();
                                bundle.putString(getEventKey(),
                                        getString(R.string.Audio239187_activity_title));
                                Analytics.logEvent(getActivityType(), "Play", "Audio239187");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Same two routes as download-and-play, but with AUTOPLAY false and no start intent.
            case CUSTOM_DOWNLOAD_GROUP:
                // download the selected item
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable())
                    {
                        // if not a live stream, cache it
                        if (!audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.source);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

            // Needs a bound cache service; without one the selection is dropped.
            case CUSTOM_DELETE_GROUP:
                if ((playlist != null) && (audioCacheService != null))
                {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.source);
                    }
                }
                break;

            // Groups 14 and 15 both play the row and log a Play event.
            case 14:
                playTrackAt(index);
                {
                    final Bundle bundle = new Bundle();
                    bundle.putString(getEventKey(),
                            getString(R.string.Audio239187_activity_title));
                }
                Analytics.logEvent(getActivityType(), "Play", "Audio239187");
                break;

            case 15:
                playTrackAt(index);
                {
                    final Bundle bundle = new Bundle();
                    bundle.putString(getEventKey(),
                            getString(R.string.Audio239187_activity_title));
                }
                Analytics.logEvent(getActivityType(), "Play", "Audio239187");
                break;

            case 16:
                // pause the selected track if it is the current one
                if (((audioService != null) && (playlist != null)) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    final Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // stop the selected track if it is the current one
                if (((audioService != null) && (playlist != null)) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // rewind the selected track to the beginning
                if ((audioService != null) && (playlist != null))
                {
                    boolean updateView = false;

                    if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        // For the current track the service seeks to 0 and the cache record's
                        // saved position is zeroed as well; for another track only the saved
                        // position is reset, and only when the cache service is bound.
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setPlaybackPosition(playlist.getSource(index), 0);
                        }

                        updateView = true;
                    }
                    else
                    {
                        // the track is not playing; reset its saved position
                        if (audioCacheService != null)
                        {
                            audioCacheService.setPlaybackPosition(playlist.getSource(index), 0);
                            updateView = true;
                        }
                    }

                    if (updateView)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // delete the cached file of the selected item
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteDownload(audioItem.source);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);

                            startService(cacheIntent);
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
     * Records the request, then asks for WRITE_EXTERNAL_STORAGE, showing a rationale first when
     * the system suggests one, or, if access is already granted, sets the sound at once and clears
     * the record. After a system prompt, onRequestPermissionsResult finishes using
     * pendingTrackIndex.
     */
    private void requestStorageAccess(int requestCode, int itemIndex)
    {
        pendingPermissionType = requestCode;
        pendingTrackIndex = itemIndex;

        // request permissions for storage writing
        boolean haveStorageAccess =
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED);
        if (!haveStorageAccess)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(
                        message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch (whichButton)
                                {
                                    // The request code is pendingPermissionType, which still
                                    // equals requestCode unless something cleared it while the
                                    // rationale was up.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User clicked OK button
                                        ActivityCompat.requestPermissions(
                                                Audio239187.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User clicked Cancel button
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return; // request will be completed in the callback
            }
            else
            {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return; // permission dialog will appear
            }
        }
        else
        {
            // permission already granted, set the selected type
            switch (requestCode)
            {
                case REQUEST_CODE_STORAGE_MEDIA:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_STORAGE_NOTIFICATION:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_STORAGE_ALARM:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // reset pending parameters after completing request
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by whichButton; back or a tap
     * outside goes to cancelListener.
     */
    private void showPermissionRationale(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(
                message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Maps the three request codes back to ringtone types; a denial or a cancelled prompt only
     * clears the pending request. The reset at the end also runs for codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_STORAGE_MEDIA:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // permission granted, continue
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_STORAGE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // permission granted, continue
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_STORAGE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // permission granted, continue
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // other permission requests
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // reset pending parameters after completing request
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Shows the rationale first; OK opens the system write-settings page for this package, and
     * onActivityResult continues from there.
     */
    private void requestWriteSettingsAccess(int requestCode, int itemIndex)
    {
        pendingPermissionType = requestCode;
        pendingTrackIndex = itemIndex;

        // request permission to access Settings
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(
                message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User clicked OK button
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:" + PACKAGE_NAME));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                // processing will continue in onActivityResult()
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User clicked Cancel button
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }


    /**
     * Before Android M no special access was needed to write system settings, so true is returned
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }


    /**
     * Stream-metadata path: clears the pending fetch, then on the handler removes the progress
     * dialog, builds the title and status text from the metadata, or just the title when it is
     * empty, and shows dialog 2. The new-or-not check at the end only picks the analytics label.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata result)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_PROGRESS);

                            // StreamMetadata.empty() is compared by reference, so only that very
                            // instance counts as empty.
                            if ((result != null) && (result != StreamMetadata.empty()))
                            {
                                String lineSep = System.getProperty("line.separator");

                                // prepare status text
                                if (result.getSongTitle().length() > 0)
                                {
                                    // Example: item "Radio" and song "News" give "Radio", two line
                                    // breaks, then "News".
                                    trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                                }
                                else
                                {
                                    trackInfoTitle = item.title;
                                }
                                // streamStatus 0 reads as offline and any other value as online;
                                // listener counts and bitrate follow, one per line.
                                trackInfoShoutcast = ((result.streamStatus == 0) ?
                                        getString(R.string.metadata_status_offline) :
                                        getString(R.string.metadata_status_online)) +
                                        lineSep +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                        lineSep +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                        lineSep +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) +
                                        lineSep +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }

                            // Artist, album and year stay blank on this path; only the asset and
                            // file tasks fill them.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;

                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            if (isNewTrackHtml(item.source))
                            {
                                Analytics.logEvent(getActivityType(), "Show Track Info", "Valid 7.html");
                            }
                            else
                            {
                                Analytics.logEvent(getActivityType(), "Show Track Info", "Invalid 7.html");
                            }
                        }
                    });
        }
    }

    /**
     * True for a non-null uri that differs from lastTrackInfoHtml; a null uri gives false.
     * Example: after onError stored a stream's URL, the same URL gives false and onPrepareDialog
     * shows info without fetching.
     */
    private boolean isNewTrackHtml(String uriString)
    {
        boolean isNewTrackHtml = false;
        if (uriString != null)
        {
            isNewTrackHtml = !uriString.equals(lastTrackInfoHtml);
        }
        return isNewTrackHtml;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, with onPrepareDialog
     * run before each showing.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // trackInfoView is replaced each time this dialog is created, and
                // updateTrackInfoViews and onSaveInstanceState read the newest one.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);

                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // Dismissing clears showingTrackInfo, so
                                                // onSaveInstanceState stops saving the scroll offset
                                                // and updateTrackInfoViews stops filling views.
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener()
                                        {
                                            @Override
                                            public void onCancel(DialogInterface dialog)
                                            {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner also cancels the fetch, and removeDialog makes the next
                // DIALOG_PROGRESS a fresh dialog. With no task pending the dialog just closes and
                // pendingItem stays set.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // cancel the pending fetch
                                if (pendingTask != null)
                                {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;

                                    removeDialog(DIALOG_PROGRESS);
                                }
                            }
                        });

                dialog = progressDialog;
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
    void resetTrackInfoViews()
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
    void clearTrackInfoState()
    {
        // Reads the fields, so call order decides what is kept: TrackInfoMetadataCallback calls it
        // after filling them, while TrackInfoFallback calls it right after resetTrackInfoViews and
        // so stores empty tags.
        if (pendingItem != null)
        {
            pendingItem.artist = trackInfoArtist;
            pendingItem.album = trackInfoAlbum;
            pendingItem.year = trackInfoYear;
        }
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void updateTrackInfoViews()
    {
        // Does nothing unless showingTrackInfo is set and the dialog view exists; showing dialog 2
        // runs onPrepareDialog, which calls this again.
        if (showingTrackInfo && (trackInfoView != null))
        {
            TextView titleText =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                // An empty title shows track_has_no_title instead.
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                {
                    titleText.setText(trackInfoTitle);
                }
                else
                {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text appear only for non-empty text and are
            // hidden with GONE so they take no space.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null)
                {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null)
                {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null)
                {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
                if (descHeading != null)
                {
                    descHeading.setVisibility(View.VISIBLE);
                }
                if (descLine != null)
                {
                    descLine.setVisibility(View.VISIBLE);
                }
                if (descText != null)
                {
                    descText.setText(trackInfoDescription);
                    descText.setVisibility(View.VISIBLE);

                    // Scroll restore is tied to the description branch; with no description,
                    // trackInfoScrollY is not applied.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // use post() to scroll after layout is done
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descHeading != null)
                {
                    descHeading.setVisibility(View.GONE);
                }
                if (descLine != null)
                {
                    descLine.setVisibility(View.GONE);
                }
                if (descText != null)
                {
                    descText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * DIALOG_TRACK_INFO is refilled from the fields. DIALOG_PROGRESS starts a fetch by item type:
     * live streams use MetadataFetchTask unless the URL failed before, assets open a file
     * descriptor for AssetInfoTask, and other sources go to FileInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            updateTrackInfoViews();
        }
        else if (id == DIALOG_PROGRESS)
        {
            // read metadata in background
            final AudioItem audioItem = pendingItem;
            if (audioItem != null)
            {
                boolean isLiveStream = audioItem.type.isLiveStream();
                if (isLiveStream)
                {
                    // A URL that already failed skips the network and shows info from the item
                    // alone.
                    if (isNewTrackHtml(audioItem.source))
                    {
                        pendingItem = audioItem;
                        MetadataFetchTask metadataTask =
                                new MetadataFetchTask(new TrackInfoResultListener(this, audioItem));
                        pendingTask = metadataTask;
                        metadataTask.execute(audioItem.source);
                    }
                    else
                    {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = audioItem;
                    // Both the asset and file tasks report the tags they read to the same
                    // callback.
                    final MetadataCallback metadataCallback = new TrackInfoMetadataCallback(this, audioItem);
                    boolean isAssetFile = audioItem.isAsset();
                    if (isAssetFile)
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
                        pendingTask = assetTask;

                        try
                        {
                            // load track info from asset file
                            String assetFilename = audioItem.source;

                            // prepend playlist folder to form filename
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Asset paths are relative to the playlist's folder when it has one;
                            // example: folder "audio" and source "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder))
                            {
                                assetFilename = folder + "/" + assetFilename;
                            }

                            // open audio file
                            AssetFileDescriptor assetFileDesc;
                            // openFd throws IOException for a missing asset and also for one
                            // stored compressed in the package.
                            assetFileDesc = getAssets().openFd(assetFilename);

                            assetTask.execute(assetFileDesc);
                        }
                        catch (IOException e)
                        {
                            // log the error
                            e.printStackTrace();

                            if (handler != null)
                            {
                                // Posting TrackInfoFallback shows dialog 2 with the item's own
                                // title and description.
                                handler.post(new TrackInfoFallback(this, audioItem));
                            }
                            return;
                        }
                    }
                    else
                    {
                        // Items that are neither live streams nor assets go through
                        // FileInfoTask with the uri.
                        FileInfoTask contentTask = new FileInfoTask(metadataCallback);
                        pendingTask = contentTask;
                        contentTask.execute(audioItem.source);
                    }
                }
            }
            else
            {
                // With no item to describe, a toast replaces the dialog.
                if (handler != null)
                {
                    handler.post(new TrackInfoErrorToast(this));
                }

                Analytics.logEvent(getActivityType(), "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Only the write-settings return is handled: with access now granted, requestStorageAccess
     * resumes the stored request; without it, the request is cleared. The result code is ignored
     * because canWriteSettings reads the actual state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
                    {
                        // processing will continue in requestStorageAccess()
                        requestStorageAccess(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE gives false.
     */
    private boolean isPhoneAvailable()
    {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        final boolean canMakeCalls = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return canMakeCalls;
    }

    /**
     * Checks external storage, a valid item, not a live stream and, for ringtones, phone support,
     * then hands the item, folder and type to SetRingtoneService. Each failed check shows a toast
     * instead.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        final String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null;
                if (item != null)
                {
                    // prevent live streams from being set as ringtones
                    boolean isLiveStream = item.type.isLiveStream();
                    if (isLiveStream)
                    {
                        final String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        String error = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // a ringtone can't be set on a device without phone support
                    if (!isPhoneAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        String error = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // let SetRingtoneService set the sound
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    String error = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String error = getString(R.string.error_no_playlist);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // warn user if external storage not available
            final String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            final String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names only the three RingtoneManager types used here; any other value throws, so callers
     * must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds share text as "title (album, year, artist)", leaving out empty parts, plus the uri
     * for podcast episodes. With no title, the uri is used. A non-empty result is wrapped in
     * listening_to; a null item gives empty text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // With neither a title nor a source the text stays empty, and no listening_to wrapping is
        // applied.
        String nowPlayingText = "";
        if (item != null)
        {
            // get track info plus now playing text
            String streamTitle = item.title;
            if ((streamTitle != null) && (streamTitle.length() > 0))
            {
                // if album info is available, include that in share text
                String album = item.album;
                String year = item.year;
                String artist = item.artist;

                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);

                // Example: title "Track 1", no album, year "2001", artist "Reader" gives "Track 1
                // (2001, Reader)".
                if (haveAlbum || haveYear || haveArtist)
                {
                    streamTitle += " (";
                    if (haveAlbum)
                    {
                        streamTitle += album;

                        if (haveYear)
                        {
                            streamTitle += ", " + year;
                        }

                        if (haveArtist)
                        {
                            streamTitle += ", " + artist;
                        }
                    }
                    else if (haveYear)
                    {
                        streamTitle += year;

                        if (haveArtist)
                        {
                            streamTitle += ", " + artist;
                        }

                    }
                    else if (haveArtist)
                    {
                        streamTitle += artist;
                    }

                    streamTitle += ")";
                }

                nowPlayingText = streamTitle;

                // check for podcast audio file
                if (item.isUrl())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText += item.source;
                }
            }
            else if ((item.source != null) && (item.source.length() > 0))
            {
                // if no title is available, use URL
                nowPlayingText = item.source;
            }
        }

        // Applied to any non-empty text, so the result is never the bare text.
        if (nowPlayingText.length() > 0)
        {
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        }
        return nowPlayingText;
    }

    /**
     * Dispatches the player controls by view id. Play, pause and stop go to the service as action
     * intents; prev and next do too while the service plays this playlist, and otherwise only move
     * this playlist's current index and redraw.
     */
    @Override
    public void onClick(final View view)
    {
        if (view == null)
        {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands this playlist to the service and starts at its current index, or 0
                // with no playlist; a current index of -1 is sent as is.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                final Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);

                final Bundle bundle = new Bundle();
                bundle.putString(getEventKey(),
                        getString(R.string.Audio239187_activity_title));
                Analytics.logEvent(getActivityType(), "Play", "Audio239187");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }

        }
        else if (id == R.id.prev)
        {
            if (isPlayingPlaylist())
            {
                final Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // move to the previous track
                playlist.previous();

                // update current track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    // for now just redraw everything
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                String error = getString(R.string.error_no_playlist);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                final Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // move to the next track
                playlist.next(Playlist.AdvanceReason.MANUAL);

                // update current track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    // for now just redraw everything
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                String error = getString(R.string.error_no_playlist);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            }
            else
            {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            String message;
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            switch (repeatMode)
            {
                case OFF:
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;

                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;

                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * Expanding the refresh item's action view shows progress; without the item yet,
     * progressWhenReady defers it to onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }


    /**
     * progressWhenReady is cleared even without a menu item, cancelling a deferred request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }


    /**
     * Rebuilds the player strip from the service. With no service or another playlist it disables
     * the bar, shows 0:00, no_track and play, and redraws the rows. Otherwise it sets the bar's
     * max to the duration, loads the title if needed, shows position and total, restarts
     * progressUpdater while playing and installs the drag listener.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call, which also restores seekBar after onStop nulled it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // either playlist has changed or we are not playing anything
            if ((audioService == null) || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                // update current track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    // for now just redraw everything
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            // initialize progress bar to reflect current playback position of new playlist
            if (audioService.hasTrack())
            {
                // The duration becomes the bar's max, so progress uses the same unit as
                // getCurrentPosition.
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // set track title if not set already or if no track is shown
                if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                {
                    // The service's text replaces the title only when none is loaded or it shows
                    // no_track, so an error message from the ERROR broadcast stays.
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }

                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalDuration = audioService.getDuration();
                if (totalDuration != -1)
                {
                    setTotalTime(TimeFormatter.format(totalDuration));
                }
                else
                {
                    setTotalTime("0:00");
                }

                // if still playing, schedule next update
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // user can move seek bar to change play position
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                // The listener is replaced on each refresh, so the one from the latest call is in
                // effect.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek, and only on this playlist; the time label follows the
                    // drag either way.
                    if (fromUser && (audioService != null))
                    {
                        if (isPlayingPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            boolean playing = audioService.isPlaying();
            setPlayPauseVisible(playing);
        }
    }

    /**
     * Sends the file name and maxAgeMillis as MAX_AGE_MILLISECS to the manager's LOAD action; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent playlistIntent = new Intent(
                "com.dalvitix.dev18.hebrewaudiobible.Audio239187.PlaylistManager.action.LOAD",
                null,
                this,
                Audio239187_PlaylistManager.class);
        playlistIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239187_playlist.json");
        playlistIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(playlistIntent);
    }

    /**
     * The playlist is given to the manager's static setter before startService, so it is in place
     * when the SAVE intent is handled.
     */
    private void savePlaylist()
    {
        Intent playlistIntent = new Intent(
                "com.dalvitix.dev18.hebrewaudiobible.Audio239187.PlaylistManager.action.SAVE",
                null,
                this,
                Audio239187_PlaylistManager.class);
        playlistIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239187_playlist.json");
        Audio239187_PlaylistManager.setPlaylist(playlist);

        startService(playlistIntent);
    }

    /**
     * Shows pause only when asked and the service is on this playlist, otherwise play; when both
     * buttons exist, exactly one is visible.
     */
    private void setPlayPauseVisible(boolean playing)
    {
        boolean isPlaying = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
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

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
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
     * Active shuffle keeps the current drawable and tints with primaryColor; sequential or any
     * other mode resets the drawable and uses secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
            else if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            else
            {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }


    /**
     * ONE_TRACK gets the repeat-one drawable; ALL_TRACKS uses the plain drawable tinted primary,
     * so only color tells it from OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            if (mode == Playlist.RepeatMode.OFF)
            {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
            else if (mode == Playlist.RepeatMode.ONE_TRACK)
            {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            else if (mode == Playlist.RepeatMode.ALL_TRACKS)
            {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The second setColorFilter replaces this one, so the final tint is primaryColor
                // with SRC_IN.
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            else
            {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is found once and cached; if the layout lacks it, the text is dropped.
     */
    private void setTotalTime(String totalString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalString);
        }
    }

    private void setCurrentTime(String currentString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentString);
        }
    }


    /**
     * statusText changes even when the view is missing, so later comparisons see the intended
     * title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    // stops the blinking and leaves the current time visible
    private void startTitleBlink()
    {
        // If currentTimeView has not been found yet, the blinker is left running.
        if ((titleBlinker != null) && (currentTimeView != null))
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Forwards fetched stream metadata to the owner. On errors, the owner keeps only the URL.
     */
    static final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
        final Audio239187 owner;
        final AudioItem item;

        TrackInfoResultListener(final Audio239187 owner, final AudioItem item) {
            this.owner = owner; this.item = item;
        }

        /**
         * Goes through showTrackInfo, which does its view work on the handler.
         */
        @Override
        public final void onSuccess(final StreamMetadata metadata) {
            owner.showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(final String url, final int code) {
            // Only these two codes keep the URL. Every other code is ignored.
            if (code == MetadataFetchTask.ERROR_NOT_SHOUTCAST || code == MetadataFetchTask.ERROR_NO_STATUS_PAGE) owner.lastTrackInfoHtml = url;
        }
    }

    /**
     * Fills the fields from the tags, blank when there are none, stores them on the item through
     * clearTrackInfoState and shows dialog 2. Unlike showTrackInfo it does not post to the
     * handler, so it runs on the caller's thread.
     */
    static final class TrackInfoMetadataCallback implements MetadataCallback {
        final Audio239187 owner;
        final AudioItem item;

        TrackInfoMetadataCallback(final Audio239187 owner, final AudioItem item) {
            this.owner = owner; this.item = item;
        }

        @Override
        public final void onMetadataLoaded(final TrackMetadata metadata) {
            // The spinner is removed first so the next fetch gets a fresh progress dialog.
            owner.removeDialog(DIALOG_PROGRESS);
            owner.resetTrackInfoViews();
            owner.trackInfoTitle = item.title;
            if (metadata != null) {
                owner.trackInfoArtist = metadata.artist;
                owner.trackInfoAlbum = metadata.album;
                owner.trackInfoYear = metadata.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.clearTrackInfoState();
            owner.showDialog(DIALOG_TRACK_INFO);
            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Posted when the asset cannot be opened: shows dialog 2 with only the item's title and
     * description.
     */
    final class TrackInfoFallback implements Runnable {
        final Audio239187 owner;
        final AudioItem item;

        TrackInfoFallback(final Audio239187 owner, final AudioItem item) {
            this.owner = owner; this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(DIALOG_PROGRESS);
            owner.resetTrackInfoViews();
            owner.clearTrackInfoState();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Posted when there is no item to describe: closes the spinner and shows a toast.
     */
    final class TrackInfoErrorToast implements Runnable {
        final Audio239187 owner;

        TrackInfoErrorToast(final Audio239187 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
