/*
 * Lists an audio playlist, plays it through a bound AudioService and keeps a small player (play
 * and pause buttons, seek bar, times, title, shuffle and repeat icons) in step with that service.
 * When the track arrays can be expanded, the playlist comes from a separate playlist manager
 * service that loads a saved JSON file or expands the tracks and replies by local broadcast;
 * otherwise it is built straight from resource arrays. A second bound service keeps an audio
 * download cache, and each row's context menu offers track info, setting the track as a sound,
 * sharing and cache actions. onCreate builds the views and the playlist, onStart binds both
 * services and registers four receivers, and onStop undoes all of that, so the playlist,
 * audioService and audioCacheService fields can each be null at almost any point and are checked
 * before nearly every use.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import com.dalvitix.dev18.hebrewaudiobible.AudioService.PlaybackState;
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
 * Implements the click listener for the player buttons and the adapter's two callbacks, so each
 * row can report a tap and fill its own context menu; all of them end up in the same playback and
 * cache code below.
 */
public class Audio239196 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean autoPlayEnabled = true;
    /**
     * Static, so one state object is shared by every instance of this screen and outlives
     * recreation; checkActivityState passes it this activity together with the "none" argument.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    /**
     * Set only by applyColors when it gets a value other than -1, and used as the background of
     * the music controls bar.
     */
    private int barColor;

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
        return getString(R.string.Audio239196_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Passed to NowPlayingFormatter.getTitle to build the fallback share text when no track label
     * can be made.
     */
    int listIndex = -1;

    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Takes the return value of bindService in onStart and is set again when the connection
     * arrives; onStop and onServiceDisconnected clear it, and onStart binds again only while it is
     * false.
     */
    private boolean cacheServiceBound;

    /**
     * Cancelled and dropped in onStop, so a cache check still running in the background does not
     * refresh the rows of a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;

    private TrackInfoLoader cacheObserver;

    /**
     * Which sound a permission request is pending for: 1 ringtone, 2 notification, 3 alarm, -1
     * none. The same numbers serve as context-menu group ids and as permission request codes.
     */
    private int pendingPermissionType = -1;
    /**
     * Despite its name, this holds the playlist index of the track waiting to be set as a sound,
     * -1 when nothing is pending. Both pending fields are written to the saved state so a
     * permission flow survives recreation.
     */
    private int pendingRingtoneType = -1;

    // Audio entries info
    String trackInfoTitle;
    /**
     * The title, artist, album, year, stream-status text and description shown in the track info
     * dialog; setTrackInfo or clearTrackInfo fill them, refreshTrackInfoViews shows them and
     * onSaveInstanceState keeps them across recreation.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks
     * reach that thread before they touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * The item whose info is being fetched. It is non-null from choosing Track info until
     * showTrackInfo, applyTrackInfo or a cancel clears it, and it is saved as a parcelable so a
     * recreated screen restarts the fetch when the progress dialog is prepared again.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Compared by hasNewInvalidHtml with a stream's source; when the two match, a live stream's
     * info is shown without a metadata fetch. Being volatile, a write from any thread is seen by
     * the next read.
     */
    volatile String lastInvalidHtml;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel. It controls whether
     * the dialog views are refilled and whether the scroll offset is saved, and in onCreate it
     * sets the playlist's maximum age to zero.
     */
    boolean showingTrackInfo;
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a key must be the same string in
     * both places or the value is lost on recreation. GETTING_TRACK_INFO_KEY stores the pending
     * AudioItem, not a boolean.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Vertical scroll of the info dialog's scroll view. It is read from the view when state is
     * saved and applied after layout in refreshTrackInfoViews, and it is reset to zero whenever
     * new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Inflated again each time onCreateDialog builds the info dialog; it stays null until then,
     * and refreshTrackInfoViews and onSaveInstanceState do nothing with it while it is null.
     */
    private View trackInfoView;

    /**
     * Set only while needRefreshAction holds at menu creation. While it is null,
     * startRefreshAnimation just notes the request in progressRefreshing so the menu can replay it
     * later.
     */
    private MenuItem refreshMenuItem;

    /**
     * needRefreshAction keeps the refresh item in the options menu (true when the playlist can be
     * expanded); progressRefreshing records a refresh animation asked for before the menu existed;
     * pendingAutoPlay, once true, makes the first connection or adapter refresh play track 0.
     */
    private boolean needRefreshAction;
    private boolean progressRefreshing;
    private boolean pendingAutoPlay;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private Playlist playlist;

    private boolean playlistExpandable;

    /**
     * Decide which context-menu entries populateContextMenu adds and whether onContextItemSelected
     * acts on them; ringtone, notification and alarm start off, sharing starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Track to play from the launch intent, -1 for none. The service connection or refreshAdapter,
     * whichever first finds both a playlist and a service, uses it and then resets it to -1 so it
     * plays only once.
     */
    private int requestedTrackIndex = -1;

    private AudioService audioService;

    /**
     * serviceBound is set when the connection arrives; serviceBinding is set from the bindService
     * call until onStop. Together they stop onStart from binding twice and let onStop unbind even
     * if the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Views are looked up the first time they are needed and kept. onStop drops titleView and
     * seekBar so they are found again, and a null titleView also makes updateControls rewrite the
     * title.
     */
    private TextView titleView, currentTimeView, totalTimeView;
    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the title may be replaced or cleared.
     */
    private String statusText;

    /**
     * Read from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so quick taps replace its text instead of queueing a new
     * toast each time.
     */
    private Toast toast = null;

    /**
     * Set when the framework asks for a retained instance (a configuration change) and cleared
     * again in onPause.
     */
    private boolean retainingInstance;

    // The full color for primary or secondary elements
    private int primaryColor = -536870913;
    /**
     * Both colours start at the same default until applyThemeColors replaces them: primary tints
     * the main controls and active mode icons, secondary tints inactive mode icons.
     */
    private int secondaryColor = -536870913;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceReference holds the AudioService; if
            // the reference is already cleared, get() gives null, and the null checks below skip
            // the playlist sync.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Run at once so the seek bar, times and buttons show the service's state before any
            // broadcast arrives.
            updateControls();

            // Add a blinking cursor if service is also paused
            if (audioService != null && isPlayingPlaylist() && (audioService.getPlayerState() == PlaybackState.Paused)) {
                startBlinking();
            }
            // Playlist reconciliation: if the service holds a non-empty playlist that is the same
            // as ours, its instance is adopted so the current index and player state match; if it
            // holds none or an empty one, ours is handed over; a different non-empty playlist is
            // left playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Start position 0 with resume off, so the next play request starts the
                        // track from the beginning.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                if (requestedTrackIndex >= 0) {
                    // && binds tighter than ||, so this reads "stopped, or paused on another
                    // playlist". If the service is paused on this same playlist, the user's paused
                    // track is kept and the requested track is not forced.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(requestedTrackIndex);
                    }
                    requestedTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons follow the stored preferences, which may differ from what the service
            // reported.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so code
            // that checks it for null still reaches the old object.
            serviceBound = false;
        }

    };

    private AudioCacheService audioCacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Points the cache service at the shared "audio_cache.dat" file, then passes it this
            // screen's own cache file name through mergeAndDeleteCache.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio239196_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The observer belongs to the connection, so it is dropped when the connection ends.
            cacheObserver = null;
        }

    };

    /**
     * Each tick flips currentTimeView between visible and invisible, so two ticks make one full
     * blink; it runs while playback is paused and stops through stopBlinking or onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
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
     * Declared after blinkTimer, but it is read only when the runnable runs, by which time every
     * field has been initialised.
     */
    private boolean blinkVisible = false;

    /**
     * Shows the service position on the seek bar and in the time text, showing "0:00" when the
     * position is -1, then reposts itself 1000 ms later only while the service is playing. After
     * onStop sets seekBar to null, the next run does nothing and the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver here is registered with this local manager, so they only get broadcasts
        // sent inside this app.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239196_activity_title);

        // The controls come from a ViewStub. setInflatedId(NO_ID) leaves the inflated root with
        // the id its layout gives it, and if inflation returns nothing the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View stubView = controlsStub.inflate();
            if (stubView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons that are already known are not looked up again; each listener is attached only
        // if its view exists in this layout.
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

        // The recycler view must exist in audio_main: it is used here and in many places below
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Setup a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo;
        // After recreation, the track info state is restored first; gettingTrackInfo becomes true
        // when an info dialog was showing or a fetch was pending, and that shortens the playlist's
        // maximum age below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = gettingTrackInfo;
            lastInvalidHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                // Puts the saved title back into the view and restores statusText with it.
                setTrackTitle(statusText);
            }
            progressRefreshing = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingRingtoneType = savedInstanceState.getInt("PendingPermissionTrack", -1);
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launch intent may name a track to play at once; -1 means none.
            requestedTrackIndex = intent.getIntExtra(AUTOPLAY_TRACK_INDEX_KEY, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }
        pendingAutoPlay = false;

        // If the playlist manager is not already loading or expanding, this screen starts the work
        // itself; otherwise it waits for the manager's broadcast and only restores the refresh
        // state.
        if (!Audio239196_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239196_track_types, R.array.Audio239196_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 h × 60 min × 60 s × 1000 ms. With the info dialog showing or
                // a fetch pending, the age is 0 instead, so the manager is asked for a playlist no
                // older than that.
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L; // 24 hrs
                loadPlaylist(maxAge);
            } else {
                // Tracks that cannot be expanded become a playlist built at once from the four
                // resource arrays, with the stored shuffle and repeat modes and this class as
                // owner, and it is shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio239196/playlist_351664_214224_239196";
                expander = expander.addTracks(this, R.array.Audio239196_track_files, R.array.Audio239196_track_titles,
                        R.array.Audio239196_track_descriptions, R.array.Audio239196_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // A fresh start works out on its own whether expansion is possible; after recreation
            // the saved values are kept instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio239196_track_types, R.array.Audio239196_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh animation while the manager is still expanding, so the user can
            // see the earlier request is still running.
            if (Audio239196_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            // The display rotation at creation time.
            lastRotation = d.getRotation();
        }

        // -1 means take the colours from the toolbar theme, not from a given value.
        applyThemeColors(-1);
    }

    /**
     * Works out the primary colour (from the toolbar theme when color is -1, else color itself),
     * takes secondary as the theme's inactive colour for that primary (or primary when the theme
     * has none), then tints the play, pause, prev and next icons and the texts with primary and
     * the shuffle and repeat icons with secondary. Because -1 is the marker, a colour whose int
     * value is -1 cannot be passed in.
     */
    private void applyThemeColors(int color) {
        int toolbarThemeRes;
        if (color == -1) {
            toolbarThemeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            // A theme resource of 0 means none is defined, so primary keeps its previous value.
            if (toolbarThemeRes != 0) {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, toolbarThemeRes));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        toolbarThemeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbarThemeRes), primaryColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Called with colours for the bar and the controls; -1 for barColor leaves the background
     * unchanged, and -1 for controlColor falls back to the theme as in applyThemeColors.
     */
    @Override
    protected final void applyColors(int barColor, int controlColor) {
        if (barColor != -1) {
            this.barColor = barColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.barColor);
            }
        }
        applyThemeColors(controlColor);
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static final String FROM_NOTIFICATION_KEY = "fromNotification";
    private static final String AUTOPLAY_TRACK_INDEX_KEY = "AutoPlayTrack";

    /**
     * Binds the audio service, registers the four local receivers and starts and binds the cache
     * service; each step checks its own field first, so repeated starts do nothing twice, and
     * onStop resets exactly those fields.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart, made before the connection arrives, does
            // not bind again.
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The audio service's state, now-playing text, position, track and error broadcasts;
            // AudioServiceReceiver acts on all of these except the track change.
            IntentFilter audioServiceIntents = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            audioServiceIntents.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntents.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            audioServiceIntents.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            audioServiceIntents.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            audioServiceIntents.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntents);
            }
        }

        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService after setAsSound asks for a ringtone, notification
            // or alarm sound.
            IntentFilter setRingtoneServiceIntents = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            setRingtoneServiceIntents.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            setRingtoneServiceIntents.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneServiceIntents);
            }
        }

        if (playlistManagerReceiver == null) {
            // Replies from this screen's playlist manager after a load, save, expansion or
            // failure.
            IntentFilter playlistManagerIntents = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239196.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntents.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntents.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239196.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntents.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntents.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239196.PlaylistManager.broadcast.ERROR");
            playlistManagerIntents.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntents);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // If binding fails, the flag stays false and the next onStart tries again.
            cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheIntents = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntents.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            cacheIntents.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            cacheIntents.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            cacheIntents.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntents);
        }

        // Refreshes the controls now, as the service may have changed while this screen was
        // stopped.
        updateControls();
    }

    /**
     * When returning from the stopped state, an expandable playlist is brought up to date from the
     * manager's status: EXPANDED runs expandPlaylist, SAVED reloads with a 24-hour maximum age,
     * and any other status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio239196_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000L; // 24 hrs in millisecs
                loadPlaylist(maxAge);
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

        // Stores the first visible row, the player state and the current track each time the
        // screen leaves the front.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves the playlist, cancels the cache check, unbinds both services,
        // unregisters every receiver and drops the cached seek bar and title views.
        super.onStop();

        // Only save the playlist if we are not currently expanding/saving it
        if (playlistExpandable && !Audio239196_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even while only binding, since the connection was registered when bindService
        // was called, not when it connected.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping these makes updateControls and setTrackTitle look the views up again after a
        // restart, and ends the progressUpdater loop.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The info fetch is cancelled so it cannot post a dialog to a destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        // The blink runnable holds a reference to currentTimeView, so the timer is stopped before
        // the activity goes.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and refresh state read back in onCreate. The pending item is written
     * only when present, and the scroll offset only while the info dialog shows, so otherwise it
     * is restored as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastInvalidHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressRefreshing);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
        outState.putInt("PendingPermissionType", pendingPermissionType);
        outState.putInt("PendingPermissionTrack", pendingRingtoneType);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Registers a playlist with no tracks yet, carrying this screen's id, modes and owner, as the
     * manager's current playlist, then starts the EXPAND action with the ids of the four track
     * arrays, the JSON file name and a request to save afterwards. The result comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        // Start the service to expand the playlist.
        Intent serviceIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239196.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio239196_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio239196/playlist_351664_214224_239196";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio239196_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239196_track_files);
        serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239196_track_titles);
        serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239196_track_descriptions);
        serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239196_track_types);
        serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239196_playlist.json");
        serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Makes the adapter once and afterwards only swaps its playlist, scrolls to the saved row,
     * then plays the launch-requested track or, if pendingAutoPlay is set, track 0, with the same
     * rules as the service connection: only if the service is stopped, or paused on another
     * playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239196));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // The row saved by savePlaylistState, 0 when none was saved.
            int index = settings.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                // Set selection
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (requestedTrackIndex >= 0) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // If the service is paused on another playlist, play the requested track from this one
                if (audioService.isStopped() || audioService.isPaused() && !thisPlaylist) {
                    playTrack(requestedTrackIndex);
                }
                requestedTrackIndex = -1;
            } else {
                if (!pendingAutoPlay) {
                    // With no request and no auto-play there is nothing to start, and
                    // pendingAutoPlay is left as it was.
                    return;
                }
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !thisPlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Key in this activity's own preferences (getPreferences) for the first visible row.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * The display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Called by the adapter for a row tap; a negative position (no row) is ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio239196_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239196");
    }

    /**
     * Sets the playlist cursor, looks the item up through the adapter, so the adapter's positions
     * must match playlist indexes, hands the playlist to the service from position 0 and sends a
     * play request with the index. If the service is not bound yet, it binds with the same intent
     * and the connection refreshes the controls instead.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        // With no service yet, only the cursor moves; nothing plays.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            // Simply request to play the selected track
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Clearing the cached title view makes updateControls rewrite the title for the new
            // track.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private SharedPreferences getSettingsPrefs() {
        // A named preferences file holding the shuffle and repeat modes, kept apart from the row
        // position stored by getPreferences.
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, to this playlist and to the icon, then stores it;
     * commit writes synchronously, so getRepeatMode reads the new value at once. The toast shows
     * only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        setRepeatModeIcon(repeatMode);
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                final String REPEAT_MODE_KEY = "REPEAT_MODE";
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both this playlist and the service's playlist and shuffles them when
     * switching to SHUFFLE. When the service's playlist has the same items as ours, for example
     * the very instance taken on connection, it is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist audioPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only reshuffle if the current playlist being played isn't this one
                boolean differentPlaylist = playlist == null ||
                        !audioPlaylist.hasSameItems(playlist);
                if (differentPlaylist) {
                    audioPlaylist.shuffle();
                }
            }
        }

        setShuffleModeIcon(shuffleMode);

        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * valueOf never returns null here, because getString falls back to OFF's name; the fallbacks
     * below run only when no preferences object is returned. A stored name that is not a
     * RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            final String REPEAT_MODE_KEY = "REPEAT_MODE";
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default; valueOf throws
     * IllegalArgumentException for a stored name that is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, as with an empty list, and is
            // stored as row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    // Player state and track index are stored only when a playlist exists; the row
                    // position is stored either way.
                    if (playlist != null) {
                        // Save player state and current track index
                        final String PLAYER_STATE_KEY = "playerState";
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        final String CURRENT_TRACK_KEY = "currentTrack";
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu: sharing is forced into the action bar with its own icon or removed,
     * and the refresh item stays only when the playlist can be expanded, replaying a refresh
     * animation that was asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRefreshing) {
                // turn on the progress indicator if refreshing was requested before the menu existed
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.addCommonMenuItems(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat entries that match the stored modes each time the menu
        // opens, so they follow changes made with the indicator buttons.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                default:
                // Unknown repeat modes fall through to the OFF entry.
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                }
                MenuItem checkedItem = submenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
        case R.id.refresh:
            // Start the expansion process for the audio playlist.
            savePlaylistState();
            expandPlaylist();

            getEventName();
            getString(R.string.Audio239196_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio239196");
            Analytics.logEvent("Audio", "Refresh", null);

            handled = true;
            break;

        case R.id.goto_current_track:
            // No current track to go to
            Toast.makeText(Audio239196.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Shuffle entries return false, so the superclass also gets the selection after the
            // mode has changed.
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            // Repeat entries act, and count as handled, only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        // Share text comes first from the service: "listening to" plus its now-playing text unless
        // that text is the no_track string, then a space and the source for URL items. Without a
        // service track it is the label of this playlist's current item, and if still empty, a
        // title from NowPlayingFormatter.
        case R.id.share: {
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.isUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.source;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = getNowPlayingLabel(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, listIndex));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);

            handled = true;
            break;
        }

        // Stop is sent as a service intent and is not applied to local state; the STATE_CHANGED
        // broadcast then updates the controls.
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        // The superclass sees the item only when no case above handled it.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist is the same
     * as this one; receivers and controls rely on it to ignore other playlists.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds a row's context menu; the group id names the action and the item id carries the track
     * index, which is how onContextItemSelected decodes the choice. Entries appear only for a
     * valid index.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && supportsRingtones()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // Remote files are downloaded to the audio cache (11 then plays it, 12 only
            // downloads), cancelled while queued or downloading (13) and deleted from it once
            // there (19).
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // With the cache service unbound, an empty CacheItem decides which download
                // entries appear.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
                if (cacheItem.saved) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Runs the action chosen in a row's context menu: the group id picks the action and the item
     * id is the playlist index. An id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int id = menuItem.getItemId();
        if (id != -1) {
            switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Setting a sound needs write access to system settings and then storage: if
                    // settings are writable, the storage step runs now; otherwise the settings
                    // screen opens first and onActivityResult continues from there.
                    boolean writeAllowed = canWriteSettings();
                    if (writeAllowed) {
                        requestStoragePermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    boolean writeAllowed = canWriteSettings();
                    if (writeAllowed) {
                        requestStoragePermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    boolean writeAllowed = canWriteSettings();
                    if (writeAllowed) {
                        requestStoragePermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            // Uses the same label as the share action, with the
                            // NowPlayingFormatter title when the item has no title and no source.
                            String label = getNowPlayingLabel(item);
                            if (label.length() == 0) {
                                label = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, listIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        item.type.isLiveStream();
                        // The fetch itself starts in onPrepareDialog when the progress dialog is
                        // prepared, which is also what restarts it after recreation.
                        pendingItem = item;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    // Download the track and play it when done
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play intent and the playlist load intent are not matched to an
                        // existing PendingIntent and reused. Both are immutable, as Android 12 and
                        // later require a mutability flag.
                        int playRequestCode = RequestCodes.next();
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio239196_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio239196_PlaylistManager.createLoadIntent(this, "Audio239196_playlist.json");
                        int startRequestCode = RequestCodes.next();
                        // The nested PendingIntent is put into playIntent before playIntent is
                        // itself wrapped, because a PendingIntent keeps the extras its intent has
                        // at that moment.
                        PendingIntent playlistPendingIntent = PendingIntent.getService(this, startRequestCode, playlistLoadIntent, flags);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, flags);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is queued directly with
                            // the play intent; otherwise a DOWNLOAD intent carries the same
                            // source, the autoplay flag and the play intent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.source, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getString(R.string.Audio239196_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239196");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    // Download the track without playing it
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            String fromUri = item.source;
                            audioCacheService.download(fromUri);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.source);
                    }
                }
                break;

            case 14:
                /* Play the selected track */
                playTrack(id);

                getEventName();
                getString(R.string.Audio239196_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239196");
                break;

            case 15:
                /* Play the selected track */
                playTrack(id);

                getEventName();
                getString(R.string.Audio239196_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239196");
                break;

            case 16:
                /* Pause the selected track */
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                /* Stop the selected track */
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18:
                /* Rewind the selected track to the start */
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getSource(id), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getSource(id), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(item.source);
                        } else {
                            // Delete the file from the cache
                            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Records the sound type and track, then either sets the sound at once when storage access is
     * granted, or requests it with the type (1, 2 or 3) as request code, showing an explanation
     * first when Android says one should be shown. onRequestPermissionsResult then picks the sound
     * from that code.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingRingtoneType = trackIndex;
        int hasPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener gets both buttons; the default case counts any other
                        // button as a refusal and clears the pending request.
                        switch (which) {
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingRingtoneType = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio239196.this,
                                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionType);
                            break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                    }

                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            switch (type) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Cleared after a direct set, since no permission reply will come.
            pendingPermissionType = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Shows a confirm dialog whose OK and Cancel both call onClickListener, told apart by the
     * which argument; dismissing it otherwise calls onCancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The request code is the sound type and pendingRingtoneType gives the track; an empty result
     * array counts as a refusal. Both pending fields are cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Receive the write to external storage permission result
        switch (requestCode) {
        case 1:
            // ringtone
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            // notification sound
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            // alarm sound
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Request code for the write-settings screen; it lies outside the 1 to 3 used for storage
     * requests, so the two kinds of result are not mixed up.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Asks the user, then opens the system screen that grants this package write access to
     * settings; the reply arrives in onActivityResult, which continues with the storage step.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingRingtoneType = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                default:
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingRingtoneType = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    permissionIntent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                    startActivityForResult(permissionIntent, REQUEST_CODE_WRITE_SETTINGS);
                    break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingRingtoneType = -1;
            }

        });
    }

    /**
     * Before API 23 there is no runtime grant for writing settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean writeAllowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeAllowed = Settings.System.canWrite(this);
        }

        return writeAllowed;
    }

    /**
     * Ids for the legacy showDialog and onCreateDialog mechanism.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Ends a fetch and shows its result: the task and pending item are cleared at once so a
     * re-prepared progress dialog does not start again, and the dialog work is posted to the
     * handler, because callers may be on other threads. The analytics label depends on
     * hasNewInvalidHtml for the item's source.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    if (hasNewInvalidHtml(item.source)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                }

            });
        }
    }

    /**
     * With real metadata the title gets the song title after a blank line, for example "Radio" and
     * "Song A" become "Radio", an empty line, then "Song A", and the stream text gets five lines:
     * status, current and unique listeners, peak, maximum and bitrate. Without it the stream text
     * is empty. Artist, album and year are always blanked and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // StreamMetadata.empty() marks a fetch that found nothing and is treated like null.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            final String newLine = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder iceStr = new StringBuilder();
            iceStr.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newLine)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(newLine)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(newLine)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate));
            trackInfoShoutcast = iceStr.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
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
        // The scroll offset goes back to 0 as well, so the next info dialog opens at the top.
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
        // Clearing both ends the fetch, so preparing the progress dialog again does not start
        // another one.
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; the
     * track info dialog is refreshed this way each time it is prepared.
     */
    void refreshTrackInfoViews() {
        // Does nothing before the dialog has been built or after it was closed.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    // An empty or missing title shows the track_has_no_title string.
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            // Check if the Artist related objects exist
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            // Each of the five sections below (artist, album, year, stream status, description)
            // shows its heading, separator and text only when its value is not empty, and hides
            // all three otherwise.
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Check if the Album related objects exist
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Check if the Year related objects exist
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Check if the Shoutcast related objects exist
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Check if the Description related objects exist
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved scroll is applied only when a description is shown, since that is
                    // the part that makes the content scroll.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is done asynchronously because the size of the text view may not yet be fully known at this point
                        scrollView.post(new Runnable() {

                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * True when url is not null and differs from lastInvalidHtml; a null url gives false. Example:
     * with lastInvalidHtml null, any non-null source gives true, so the metadata fetch runs.
     */
    private boolean hasNewInvalidHtml(String url) {
        return url != null && !url.equals(lastInvalidHtml);
    }

    /**
     * Builds the two dialogs of this screen. The info dialog gets a newly inflated trackInfoView
     * whenever it is created, and its OK and cancel both clear showingTrackInfo; the progress
     * dialog cancels the fetch when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case TRACK_INFO_DIALOG:
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }

            });
            dialog = builder.create();
            break;

        case PROGRESS_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            String progressMessage = getString(R.string.getting_track_info);
            progressDialog.setMessage(progressMessage);
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // With no running task, a cancel just dismisses the dialog; with one, the task
                    // is cancelled and the dialog removed, so the next showDialog builds it again.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(PROGRESS_DIALOG);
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
     * Refills the info dialog each time it is shown and starts the fetch when the progress dialog
     * is prepared; this also restarts a fetch after recreation, since pendingItem is restored from
     * the saved state.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case TRACK_INFO_DIALOG:
            refreshTrackInfoViews();
            break;

        case PROGRESS_DIALOG:
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // A live stream fetches stream metadata unless its source equals lastInvalidHtml,
                // in which case the info shows at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (hasNewInvalidHtml(item.source)) {
                        pendingItem = item;
                        MetadataFetchTask.ResultListener metadataListener = new Audio239196_TrackInfoResultListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.source});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    MetadataCallback fileListener = new Audio239196_TrackInfoMetadataCallback(this, item);
                    // Assets are opened by path, with the playlist folder in front when it is not
                    // empty: folder "audio" and source "a.mp3" give "audio/a.mp3". Other sources
                    // go to FileInfoTask unchanged.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        infoTask = assetTask;
                        try {
                            String track = item.source;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                track = audioFolder + "/" + track;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(track);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Removal and fallback are posted so that they run after
                            // onPrepareDialog returns. The info dialog still opens, with what the
                            // item itself says.
                            if (handler != null) {
                                handler.post(new Audio239196_TrackInfoFallbackRunnable(this, item));
                            }
                            // Returns after posting the fallback; no task is started for this
                            // item.
                            return;
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(fileListener);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{item.source});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so an error runnable is posted
                // and the failure is logged.
                if (handler != null) {
                    handler.post(new Audio239196_UnableToGetTrackInfoRunnable(this));
                }

                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
            break;

        default:
            break;
        }
    }

    /**
     * Back from the write-settings screen: if access is now granted and a request is pending, the
     * storage step runs; if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingPermissionType, pendingRingtoneType);
                }
            } else {
                pendingPermissionType = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks whether this device is a phone and therefore supports ringtones.
     *
     * @return true unless the device reports that it has no phone capability
     */
    private boolean supportsRingtones() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean supports = true;
        // Without a telephony manager the device is assumed to support ringtones.
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            // We don't support ringtones if this device isn't even a phone
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                supports = false;
            }
        }

        return supports;
    }

    /**
     * Sets a track of the playlist as a sound
     *
     * @param trackIndex The index of the AudioItem in the playlist
     * @param type One of the RingtoneManager.TYPE_XXX constants
     */
    private void setAsSound(final int trackIndex, int type) {
        // Checks run in order: storage mounted, a playlist present, a valid index, not a live
        // stream, and no ringtone on a device without a phone. Only then does SetRingtoneService
        // get the item, the folder and the type; its result returns as a broadcast to
        // SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio239196.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!supportsRingtones() && (RingtoneManager.TYPE_RINGTONE == type)) {
                        Toast.makeText(Audio239196.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio239196.this, SetRingtoneService.class);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio239196.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the readable name used in error toasts. Any type other than the three RingtoneManager
     * constants throws, and setAsSound is only ever called with those three.
     */
    private String getRingtoneTypeName(int type) {
        String name = "";
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are not empty, adds a space and the
     * source for URL items, uses the source alone when there is no title, then wraps the result in
     * listening_to. Example: title "Psalm 23", album "Psalms", year "2010", no artist give "Psalm
     * 23 (Psalms, 2010)".
     */
    private String getNowPlayingLabel(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackTitle += artist;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            trackTitle += year;
                        }
                    }
                    trackTitle += ")";
                }
                nowPlaying = trackTitle;
                if (item.isUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.source;
                }
            } else {
                String url = item.source;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.source;
                }
            }
        }
        // The text is wrapped in R.string.listening_to only when nowPlaying is not empty.
        if (nowPlaying.length() > 0)
            nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Handles the player bar. Play, pause and stop go to the service as intents; prev and next go
     * to the service only when it plays this playlist, otherwise they just move this playlist's
     * cursor and redraw the rows without playing; the indicators cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands over this playlist and starts at its current index, or index 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Simply request to play the selected track
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getString(R.string.Audio239196_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239196");
            }
            return;
        } else
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            return;
        } else
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            return;
        }

        if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent playPrevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(playPrevIntent);
                return;
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else
        if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent playNextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playNextIntent);
                return;
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast each time.
        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        } else
        if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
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
     * Expands the refresh item's action view; if the menu is not built yet, the request is stored
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRefreshing = false;
        } else {
            progressRefreshing = true;
        }
    }

    /**
     * Clears the stored request even when there is no menu item, so a later menu build does not
     * start it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRefreshing = false;
    }

    /**
     * Finds the seek bar again and rebuilds the controls from the service. If the service is not
     * playing this playlist, everything resets to zero and no_track; otherwise the bar takes the
     * duration as its maximum and the current position, the title is set, the progress loop starts
     * while playing and a seek listener is attached.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    boolean setTitle = false;
                    int num = audioService.getDuration();
                    seekBar.setMax(num);

                    // The title comes from the service only when the view was dropped, no text is
                    // stored, or the stored text is still no_track, so an error or status text
                    // already shown is kept.
                    if (titleView == null) {
                        setTitle = true;
                    } else if (statusText == null) {
                        setTitle = true;
                    } else if (statusText.equals(getString(R.string.no_track))) {
                        setTitle = true;
                    }
                    if (setTitle) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist;
                        // progress set from code is ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the maximum age in milliseconds;
     * it replies with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent pmIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239196.PlaylistManager.action.LOAD",
                null, this, Audio239196_PlaylistManager.class);
        pmIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239196_playlist.json");
        pmIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(pmIntent);
    }

    private void savePlaylist() {
        Intent pmIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239196.PlaylistManager.action.SAVE",
                null, this, Audio239196_PlaylistManager.class);
        pmIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239196_playlist.json");
        // The intent carries only the file name, so the playlist is handed to the manager as its
        // current playlist before the service starts.
        Audio239196_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing and it is this playlist; exactly one of the
        // two buttons is visible when both exist.
        playing = playing && isPlayingPlaylist();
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
     * SEQUENTIAL puts back the plain icon with the inactive colour; SHUFFLE only switches to the
     * primary colour and keeps the drawable.
     */
    private void setShuffleModeIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
            default:
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF uses the plain icon in the inactive colour, ALL_TRACKS the same icon in the primary
     * colour, ONE_TRACK the single-track icon in the primary colour.
     */
    private void setRepeatModeIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
            default:
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the one shared toast gets the new text and is
     * shown again.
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so the text still survives
        // recreation.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            // Leaves the time visible, as the blink may have stopped on an invisible tick.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and a file at the path the service
     * gives for it; CacheSyncTask passes the track source as the name.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Puts the seek bar and the current time back to zero, finding the bar again if onStop dropped
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Makes the given playlist the one the audio service plays, keeping the service's current
     * track and player state when both playlists are the same.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service already holds this screen's playlist, no track search is
                // needed; when it holds an unrelated playlist, it keeps playing that and is not
                // handed the new one.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is the one the service
                    // is playing; otherwise the new playlist is searched, first by item and then
                    // by source. Example: the service is on index 3 but the reloaded list has that
                    // track at 5, so 5 is taken.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Attempt to find the track being played by the audio service
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfSource(currentItem.source);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's player state is copied, so rows and the saved state show playing
                // or paused correctly.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows the stored modes on both indicator icons.
     */
    private void updateModeIcons() {
        setShuffleModeIcon(getShuffleMode());
        setRepeatModeIcon(getRepeatMode());
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs in the background and brings each track's cache record in line with the files on disk
     * and with what the service is playing, returning whether anything changed. activity must be
     * set before the task runs, as doInBackground reads its fields with no null check, and
     * cancellation is checked between tracks.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio239196 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheUpdated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.source;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            // Only tracks the cache service has a record for are checked.
                            if (activity.audioCacheService.isLoaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.saved) {
                                    // A saved record whose file is gone, or any saved record while
                                    // caching is off, is marked not saved.
                                    boolean fileDeleted = !(cacheEnabled && activity.hasCachedFile(fromUri));
                                    if (fileDeleted) {
                                        activity.audioCacheService.setSaved(fromUri, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = cacheEnabled && activity.hasCachedFile(fromUri);
                                    if (isCached) {
                                        activity.audioCacheService.setSaved(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.READY);
                                    }
                                    cacheUpdated = true;
                                }
                                // The state comes from the record read before the changes above,
                                // so a record just marked saved or READY is judged by its old
                                // state here.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.source);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrentItem)) {
                                    // Correct mislabeled items
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                            // The service's current track takes STREAMING, PLAYING or PAUSED from
                            // the service; a stopped track is left as it was.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the saved and downloaded records are
                    // checked; play states and auto-download are left alone.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.source;
                            if (activity.audioCacheService.isLoaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.saved) {
                                    if (cacheEnabled && activity.hasCachedFile(fromUri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.hasCachedFile(fromUri)) {
                                        activity.audioCacheService.setSaved(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.READY);
                                    }
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            }

            // The result is wrapped because the raw AsyncTask returns Object; onPostExecute
            // unwraps it.
            return new Boolean(cacheUpdated);
        }

        @Override
        protected void onPostExecute(Object ret) {
            Boolean cacheUpdated = (Boolean) ret;
            // Rows are redrawn only for a run that changed something and was not cancelled.
            if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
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
     * Updates the player bar from the audio service's broadcasts. Nothing is done unless the
     * service is playing this playlist, which also covers a missing service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only react to broadcasts about this playlist
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing shows the new title, shows the pause button so the tap feels taken,
                // and resets the bar and time.
                case Preparing:
                    if (audioService != null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // Stopped resets the progress and clears the title to an empty string, unless the
                // title already reads no_track.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // Playing runs the full updateControls, which sets the duration and starts the
                // progress loop again.
                case Playing:
                    updateControls();

                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Rows are redrawn after any state change so each row's play state stays current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
            if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else
            if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A text that arrives while the service is stopped
                // and the title is not no_track is blanked, matching the Stopped case so a late
                // text does not bring the title back.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlayerState() == PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else
            if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                String errorNowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                // A service error message replaces the title until the next title update.
                if (errorNowPlayingText != null) {
                    setTrackTitle(errorNowPlayingText);
                }
            }
        }

    }

    /**
     * Takes the manager's replies. A loaded or expanded playlist becomes this screen's playlist,
     * with the stored modes, is synced to the service and shown; a missing saved file starts an
     * expansion; an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The audio service takes the new playlist if it has none or already plays this one
                boolean playlistChanged = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the playlist is replaced, so the user's stored choice
                // overrides whatever the loaded file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio239196_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Keep the repeat and shuffle modes chosen by the user
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The loaded playlist is saved back through the manager.
                    savePlaylist();

                    // Even after syncServicePlaylist, the playlist is handed to a service that had
                    // none or was playing the old one.
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    // Add a blinking cursor if service is also paused
                    if (audioService != null && isPlayingPlaylist() &&
                            (audioService.getPlayerState() == PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist if can't be loaded locally
                expandPlaylist();
                return;
            }

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The audio service takes the new playlist if it has none or already plays this one
                boolean playlistChanged = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio239196_PlaylistManager.getCurrentPlaylist();
                // Same as the loaded case but without a save here, since the expansion request
                // already asked the manager to save; the refresh animation stops even when no
                // playlist came back.
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Keep the repeat and shuffle modes chosen by the user
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Turn off the progress indicator
                stopRefreshAnimation();
                return;
            }

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No extra work to be done here
                return;
            }

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239196.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMsg = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusMsg != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus; only
                    // ERROR_EXPANDING has visible work, which is stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMsg);
                    switch (status) {
                    case ERROR_LOADING:
                        return;

                    case ERROR_EXPANDING:
                        // Turn off the progress indicator
                        stopRefreshAnimation();
                        return;

                    case ERROR_SAVING:
                        return;

                    default:
                        break;
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both the success and error broadcasts are taken and return without changing the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Any of the four cache broadcasts redraws every row, as each row shows its track's cache
         * state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

    }

}
