/*
 * Shows a list of audio tracks, drives a bound AudioService for playback and keeps an
 * AudioCacheService bound for per-track downloads. onCreate either builds the playlist straight
 * from resource arrays or asks Audio41113_PlaylistManager to load or expand it; the manager's
 * broadcasts later replace the `playlist` field, hand it to the audio service and refresh the
 * RecyclerView adapter. onStart binds both services and registers four local receivers, and onStop
 * reverses each step and, for expandable playlists, saves the list to Audio41113_playlist.json.
 * Playback commands go out as startService intents whose actions are read from the service, and
 * updateServiceState rebuilds the seek bar, times, title and play/pause buttons whenever the
 * service connects or reports a change. Context-menu actions, the two-step permission flow and the
 * track-info dialogs keep their progress in fields that onSaveInstanceState and onCreate carry
 * across recreation.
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
 * Serves as click listener for every control button and as both the item-click and the
 * context-menu listener of PlaylistAdapter, which is why refreshAdapter passes `this` three times
 * when it first builds the adapter.
 */
public class Audio41113 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean firstRun = true;

    /**
     * Static, so a single ActivityState is shared by every instance of this screen in the process;
     * checkActivityState passes it the current instance together with the fixed string "none".
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    @Override
    protected final boolean checkActivityState() {
        return activityState.check(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Each call reads the activity_000_classes string array resource again; nothing is kept in
        // a field.
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);

        return classes;
    }

    // Layout
    private int backgroundColor;

    // Services
    private String statusText;
    /**
     * Assigned in onCreate, before onStart registers any receiver with it; as a
     * LocalBroadcastManager, the receivers only see broadcasts sent through the same manager
     * inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    // Async tasks
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the audio_track_info layout inside dialog 2, null until onCreateDialog first builds
     * that dialog; onSaveInstanceState reads its scroll view and prepareTrackInfoDialog fills its
     * text views.
     */
    private View trackInfoView;
    /**
     * Passed to NowPlayingFormatter.getTitle as the last fallback when a share text would
     * otherwise be empty; no method in this class assigns it.
     */
    int ringtoneTrack = -1;

    // Pending permission request
    private int pendingPermissionType = -1;
    /**
     * -1 means no request is in flight. The type holds GROUPID_RINGTONE,
     * GROUPID_NOTIFICATION_SOUND or GROUPID_ALARM_SOUND and doubles as the storage-permission
     * request code; the track holds the playlist position. Both go into the instance bundle so
     * they survive the trip to the system write-settings screen and any recreation while it is
     * open.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart, so STREAM only stands until the first
     * onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;


    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio41113_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    // Recycler view
    protected RecyclerView recyclerView;
    /**
     * Used by refreshAdapter to scroll back to the saved "listIndex" and by savePlaylistState to
     * record the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Toasts
    private Toast toast = null;

    // Theme settings
    private int activeColor = 0xdfffffff;
    /**
     * Both start equal and are recomputed by applyThemeColor; afterwards activeColor tints the
     * controls and any mode indicator that is on, inactiveColor tints shuffle and repeat while
     * their mode is off.
     */
    private int inactiveColor = 0xdfffffff;

    // Services
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean audioBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart does not issue a
     * second bind while the first connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * Keeps its reference after onStop unbinds; it is only reassigned when the cache connection
     * comes up again.
     */
    private AudioCacheService audioCacheService;
    /**
     * Starts with bindService's return value, so a failed bind leaves it false and the next
     * onStart tries again.
     */
    private boolean cacheBound;
    private TrackInfoLoader cacheObserver;

    // Context menu settings
    private boolean ringtoneAllowed = false;
    /**
     * The ringtone, notification and alarm entries start disabled and sharing enabled; each flag
     * is checked both when the context menu is built and again when its entry is selected.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    // Whether the share menu item should always be visible on the Action Bar
    private boolean shareVisible = true;

    // Views
    private ImageButton playButton;
    /**
     * These views are looked up lazily by the setters and by updatePlayPauseButtons; onStop clears
     * timeTotalView and seekBar so the next use looks them up again.
     */
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;

    // Blink
    private boolean blinkVisible = false;
    /**
     * Created on the main thread along with the activity, so runnables posted to it from the
     * track-info callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Toggles the visibility of the current time while paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view is only found once setCurrentTime has run, so an earlier tick does
            // nothing.
            if (timeCurrentView == null) {
                return;
            }
            // blinkVisible names the visibility to apply on this tick and is then flipped:
            // starting from false, the first tick hides the current time, the next shows it, and
            // so on. showNoTrackUi stops the timer and forces the view visible, so stopping does
            // not leave it hidden.
            if (blinkVisible) {
                timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                timeCurrentView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });

    // Display rotation at creation time
    private int rotation = -1;

    /**
     * Each receiver field is null whenever its receiver is not registered; onStart registers only
     * when the field is null and onStop unregisters and clears it, keeping the two calls paired.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Playlist sync
    private int autoPlayTrack = -1;
    /**
     * autoPlayTrack comes from the launching intent and is reset to -1 by whichever of
     * refreshAdapter or onServiceConnected first has both a playlist and the service; when
     * playlistSyncPending is true, track 0 is started at that same point.
     */
    private boolean playlistSyncPending;

    // Init/startup
    private Playlist playlist;
    /**
     * Saved in the instance bundle; it decides whether onRestart and onStop talk to the playlist
     * manager at all.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Keeps the refresh item in the options menu when true; onCreateOptionsMenu removes the item
     * otherwise.
     */
    private boolean refreshNeeded;
    /**
     * Set when the busy indicator is requested before the options menu exists, so
     * onCreateOptionsMenu can show it once the refresh item is available.
     */
    private boolean progressOnReady;
    /**
     * Null until the menu is created, or when the refresh item was removed; showRefreshBusy and
     * hideRefreshBusy both check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Builds the string from its parts: "Audio".toLowerCase() is "audio", and adding "_event"
     * gives "audio_event".
     */
    private static String logPlayEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * The empty body replaces the inherited method without calling super, so leaving by Home or
     * Recents triggers nothing from this class or from the AndromoActivity version.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here, before onStart, because onStart registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41113_activity_title);

        // Inflate the music controls layout from the stub
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // The controls layout is inflated into the stub's place. With NO_ID the inflated root
            // keeps whatever id its own layout gives it instead of taking one from the stub; once
            // inflated, the stub leaves the hierarchy, so a later lookup of R.id.music_controls
            // finds the inflated root only if that layout carries the id.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Looked up only when not yet set; updatePlayPauseButtons uses the same lazy lookup, so
        // either path may find the buttons first.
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
        // Every control is optional in the layout: a missing one is skipped, and each one found is
        // routed to onClick, which tells them apart by view id.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes never alter the RecyclerView's own size, so it can skip
        // measuring itself when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initializing saved state

        boolean trackInfoPending;
        // The keys read here must match those written in onSaveInstanceState. trackInfoPending
        // ends true when the info dialog was showing or a fetch was still running (a
        // "GettingTrackInfo" item was saved), and it shortens the playlist load's maximum age
        // below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoPending;
            lastCheckedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            // A restored status text is shown at once; setTrackTitle finds the title view itself.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingPermissionTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
        } else {
            trackInfoPending = false;
        }

        // Init from intent

        Intent intent = getIntent();
        // Extras are read only on a fresh launch; after recreation autoPlayTrack stays -1, so
        // rotating the screen does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistSyncPending = false;

        // When the manager is idle, an expandable playlist is loaded from its file and arrives
        // later as a broadcast, while a fixed one is built here from the resource arrays and shown
        // at once. When the manager is already loading or expanding, no new request is sent and
        // its pending broadcast delivers the list.
        if (!Audio41113_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio41113_track_types,
                    R.array.Audio41113_track_files);

            if (playlistExpandable) {
                // Example: a fresh launch with no dialog showing loads with a maximum age of
                // 86,400,000 ms; with the info dialog showing or a fetch pending the age passed is
                // 0.
                refreshNeeded = true;
                // One day; force a reload while track info is involved
                loadPlaylist(!trackInfoShowing && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Must stay identical to the id in expandPlaylist.
                expander.id = "Audio41113/playlist_351664_214224_41113";
                Playlist.PlaylistExpander pe = expander.addTracks(this,
                        R.array.Audio41113_track_files,
                        R.array.Audio41113_track_titles,
                        R.array.Audio41113_track_descriptions,
                        R.array.Audio41113_track_types);
                // The modes come from the stored preferences, so a rebuilt playlist keeps the last
                // shuffle and repeat choice; ownerClass records this activity's class name.
                pe.loadMode = Playlist.LoadMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClass = getClass().getName();
                playlist = pe.build();
                // No manager broadcast follows on this path, so the adapter is filled right away.
                refreshAdapter();
            }
        } else {
            // On recreation both flags already came from the bundle, so they are only derived here
            // on a fresh start.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio41113_track_types,
                        R.array.Audio41113_track_files);
            }

            if (Audio41113_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet during onCreate, so this only sets progressOnReady
                // and onCreateOptionsMenu shows the indicator later.
                showRefreshBusy();
            }
        }

        // The volume keys adjust the music stream while this screen is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad goes into contentAdLayout; refreshAds repeats this same call.
        AdManager.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 tells applyThemeColor to derive its colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * -1 means derive activeColor from the toolbar theme; any other value becomes the active color
     * directly. With -1 and no toolbar theme, activeColor keeps its previous value. Transport
     * buttons, title and both times take the active color, while shuffle and repeat start with the
     * inactive one until the mode indicators are updated.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme));
            }
        } else {
            activeColor = themeColor;
        }
        // Default for when the theme supplies no toolbar colors; derived from those colors
        // whenever a theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    protected final void applyColors(int action_bar_color, int primary_color) {
        // -1 leaves the controls background unchanged; primary_color is passed on, where -1 again
        // means theme-derived.
        if (action_bar_color != -1) {
            backgroundColor = action_bar_color;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColor(primary_color);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a preference changed elsewhere applies when the user returns.
        playerMode = PodcastPreferences.getPlayerType(this);

        // The START intent with player type 0 doubles as the bind intent, and BIND_AUTO_CREATE
        // creates the service if it is not running; the service object arrives in
        // audioConnection.onServiceConnected.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // AudioServiceReceiver handles these five actions and ignores all of them unless the
            // service is playing this screen's playlist.
            IntentFilter filter = new IntentFilter(
                    "com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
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
            // SetRingtoneService answers a setRingtoneFromTrack request with one of these two
            // actions.
            IntentFilter filter = new IntentFilter(
                    "com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // PlaylistManagerReceiver handles these five actions; PLAYLIST_LOADED,
            // PLAYLIST_EXPANDED and ERROR change this screen, and PLAYLIST_NOT_LOADED starts an
            // expansion.
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.broadcast.ERROR");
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
            // Start and bind use the same intent; cacheBound takes bindService's return value, so
            // a failed bind is retried on the next onStart.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            // Any of these four cache actions only redraws the list rows.
            IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // audioService keeps its reference from the last connection until onDestroy, so on a
        // restart this can show that service's state before the new bind completes; on the very
        // first start it shows the no-track state. onServiceConnected calls it again once bound.
        updateServiceState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists have a file and manager status to pick up again.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio41113_PlaylistManager.getStatus(this);
            // When the manager reports EXPANDED, the expansion is requested again, which also
            // saves the result. SAVED reloads the file with a maximum age of one
            // day.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

        // Records the scroll position and current track each time the screen leaves the
        // foreground, so refreshAdapter can restore the scroll on its next fill.
        savePlaylistState();

        // onRetainCustomNonConfigurationInstance sets this to true during a configuration change,
        // which happens after onPause.
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding; an expansion started with
        // SAVE_AFTER_EXPANDING writes its own result.
        if (playlistExpandable && !Audio41113_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            // true allows the task's thread to be interrupted; a cancelled AsyncTask gets
            // onCancelled instead of onPostExecute, and the field is dropped.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds if connected or a bind is still pending. bindRequested is reset so the next
        // onStart binds again.
        if (audioBound || bindRequested) {
            // audioService itself is not cleared here, only in onDestroy, so code running after
            // onStop can still reach the service object without a binding.
            unbindService(audioConnection);
            audioBound = false;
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
            // audioCacheService likewise keeps its reference after this unbind.
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Keep the progress updater from touching views after onStop()
        timeTotalView = null;
        // progressUpdater returns as soon as seekBar is null, so this ends its chain of posts.
        seekBar = null;

        // Collapses the busy indicator and clears progressOnReady, so a stale busy state is not
        // replayed when the menu is built again.
        hideRefreshBusy();
    }

    @Override
    protected void onDestroy() {
        // A running track-info fetch is cancelled with interruption and dropped together with its
        // item; blinkHelper is stopped before super.onDestroy.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        blinkHelper.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked before delegating; onPause sets it back to false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is pending; its presence alone makes onCreate treat track
        // info as pending.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastCheckedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is captured only while the info dialog is showing and inflated;
        // otherwise the key is left out and onCreate restores 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingPermissionType", pendingPermissionType);
        savedInstanceState.putInt("PendingPermissionTrack", pendingPermissionTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Everything is restored in onCreate, which receives the same bundle.
        super.onRestoreInstanceState(savedInstanceState);

        // Fields are already set in onCreate()
    }

    /**
     * Registers a playlist with id, load mode and modes set, then starts the expansion.
     * SAVE_AFTER_EXPANDING writes the result to Audio41113_playlist.json, and the outcome arrives
     * as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio41113_PlaylistManager.class);
        // Unlike the fixed path in onCreate, this expander gets no addTracks call; the four track
        // arrays travel to the manager as resource-id extras on the intent.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio41113/playlist_351664_214224_41113";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClass = getClass().getName();
        // setPlaylist hands the playlist to the manager through a static call, so it must happen
        // before startService.
        Audio41113_PlaylistManager.setPlaylist(pe.build());
        intent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41113_track_files);
        intent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41113_track_titles);
        intent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41113_track_descriptions);
        intent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41113_track_types);
        intent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41113_playlist.json");
        intent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // Hidden again by PLAYLIST_EXPANDED, by an ERROR broadcast with status ERROR_EXPANDING, or
        // by onStop.
        showRefreshBusy();
    }

    // After playlist has refreshed
    private void refreshAdapter() {
        // recyclerView is only null before onCreate assigns it.
        if (recyclerView == null) {
            return;
        }

        // The first call builds the adapter with this screen's row layout; later calls swap the
        // new playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio41113);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Start recycler view with previous position if any
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Every fill scrolls back to the "listIndex" written by savePlaylistState, or to row 0
        // when none was saved.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play and sync need both objects; when either is missing the request stays pending
        // and onServiceConnected handles it once bound.
        if ((playlist == null) || (audioService == null)) {
            return;
        }

        // Example: launched with AutoPlayTrack 3 while the service is paused on another playlist,
        // track 3 starts; while it is playing anything, or paused on this playlist, nothing
        // starts. The request is cleared either way.
        if (autoPlayTrack >= 0) {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // Without a pending sync there is nothing to do, and the flag is already false.
            if (!playlistSyncPending) {
                return;
            }
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(0);
            }
        }
        playlistSyncPending = false;
    }

    // Plays item at the given position in the list
    @Override
    public final void onTrackSelected(int position) {
        // RecyclerView.NO_POSITION is -1, so a click on a row without an adapter position is
        // dropped here.
        if (position < 0) {
            return;
        }

        playTrack(position);

        logPlayEvent();
        getString(R.string.Audio41113_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41113");
    }

    private void playTrack(int position) {
        // Set current track in playlist
        if (playlist != null) {
            // The current index is set first, so the playlist handed to the service already points
            // at the chosen track.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter; with no adapter, no item or no service, only the
        // playlist's current index changes.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            // Set playlist in the active service
            audioService.setPlaylist(playlist);
            // startPosition 0 and no resume, so the track starts from its beginning.
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again, and so updateServiceState
            // replaces the title, since it does that whenever this view is null.
            trackTitleView = null;

            // audioService can be non-null while unbound, since onStop keeps the reference; then
            // the play intent is also used to bind, and onServiceConnected refreshes the screen.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateServiceState();
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE in a named file, separate from
     * getPreferences(MODE_PRIVATE), which holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(
                "com.example.dev18.hebrewaudiobible.AudioActivity",
                MODE_PRIVATE);

        return prefs;
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores its enum
     * name; commit() writes synchronously on the calling thread. A null or empty toast text shows
     * nothing.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Switching to SHUFFLE shuffles the local playlist and, unless it holds the same items, the
     * service's playlist too; switching to SEQUENTIAL only sets the mode on both lists.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        Playlist savedPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            savedPlaylist = audioService.getPlaylist();
        }
        if (savedPlaylist != null) {
            savedPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // hasSameItems being true means the list holds our tracks, already shuffled
                    // above when it is ours; shuffling again would break that match.
                    boolean isShuffled = savedPlaylist.hasSameItems(playlist);
                    if (!isShuffled) {
                        savedPlaylist.shuffle();
                    }
                } else {
                    savedPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Enum.valueOf throws IllegalArgumentException on an unknown name instead of returning null,
     * so with a stored name or the OFF default the result comes straight from the preferences; the
     * playlist, service and OFF fallbacks below apply only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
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
     * Same order as getRepeatMode: the stored PLAYLIST_MODE name with SEQUENTIAL as default, then
     * the playlist, the service and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
            // NO_POSITION, as for an empty list or when no row is fully visible, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The player state and current index are stored only when a playlist exists;
                    // listIndex is written regardless.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Keep the share item on the action bar
        if (shareVisible) {
            // Pinned to the action bar with the share icon; with shareVisible false the item is
            // removed from the menu.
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

        // Get refresh menu item to animate it when refreshing
        if (refreshNeeded) {
            // Kept only for playlists that can be refreshed; progressOnReady replays a busy state
            // requested before the menu existed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOnReady) {
                showRefreshBusy();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds its shared items and supplies the return value.
        return super.addCommonMenuItems(inflater, menu);
    }

    /**
     * The check marks are recomputed on every menu opening from the stored preferences, not from
     * the service.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem smSubItem;
        SubMenu subMenu;

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                smSubItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (smSubItem != null) {
                    smSubItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                // Example: a stored REPEAT_MODE of "ALL_TRACKS" checks repeat_mode_all; OFF or any
                // mode other than ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                smSubItem = subMenu.findItem(id);
                if (smSubItem != null) {
                    smSubItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // result stays false for ids not handled here and for both shuffle items, so those also
        // reach super.onOptionsItemSelected.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Always shows the no_current_track message, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first so the list returns to it when the expanded
                // playlist refills the adapter.
                savePlaylistState();
                expandPlaylist();
                logPlayEvent();
                getString(R.string.Audio41113_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio41113");
                Analytics.logEvent("Audio", "Refresh", null);
                result = true;
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat items count as handled only when a playlist exists; without one nothing
                // changes and the item goes on to the base class.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                // Counted as handled even without a service; the stop intent is sent only when one
                // is known.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }

            // The text is chosen in order: the service's now-playing text followed by the URL of
            // its current item, then the local playlist's current item, then the
            // NowPlayingFormatter fallback. Example: now playing "Song" on a URL item gives
            // listening_to("Song"), a space, then the URL.
            case R.id.share: {
                String text = "";

                // Add whatever is shown on Now Playing
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as if it were a title.
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.source;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            NowPlayingFormatter.getTitle(this, ringtoneTrack));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }
        }

        // Short-circuit evaluation calls super only when this switch did not handle the item.
        return result || super.onOptionsItemSelected(item);
    }

    private boolean isServicePlayingPlaylist() {
        // Matches only when both exist and the service holds this screen's playlist; transport
        // buttons, the seek bar and the service receiver are all gated on it.
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Context menu group ids
    private static final int GROUPID_RINGTONE = 1;
    /**
     * Context-menu group ids carry the action and item ids carry the track position; the first
     * three also serve as permission request codes in requestStoragePermission and
     * onRequestPermissionsResult.
     */
    private static final int GROUPID_NOTIFICATION_SOUND = 2;
    private static final int GROUPID_ALARM_SOUND = 3;
    private static final int GROUPID_SHARE = 4;
    private static final int GROUPID_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE = 19;

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty, without even a header.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Every entry is added with the group id as action and the track position as item id,
            // which onContextItemSelected reads back.
            menu.add(GROUPID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry additionally needs a device with telephony.
        if (ringtoneAllowed && isPhoneCapable())
            menu.add(GROUPID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(GROUPID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(GROUPID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed) {
            menu.add(GROUPID_SHARE, position, 0, R.string.audio_context_menu_share);
        }
        // Remote files are downloaded to the audio cache (MENU_DOWNLOAD_AND_PLAY then plays it, MENU_DOWNLOAD only downloads),
        // cancelled while queued or downloading (MENU_CANCEL_DOWNLOAD) and deleted from it once there (MENU_DELETE).
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Without a bound cache service, CacheItem.empty() is used instead and its fields pick
            // the entries. Saved items offer delete, queued or downloading ones offer cancel, and
            // all others offer download-and-play and download.
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(audioItem.source) : CacheItem.empty();
            if (cacheItem.saved) {
                menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete_download);
            } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position, the group id the action
        int position = item.getItemId();
        // An item id of -1 goes straight to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case GROUPID_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // pendingItem must be set before showDialog, because onPrepareDialog for
                        // dialog 3 runs inside that call and starts the fetch for this item.
                        pendingItem = audioItem;
                        showDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            }

            case GROUPID_RINGTONE: {
                if (ringtoneAllowed) {
                    // Two steps: write-settings access first, then storage. With write access
                    // already granted the storage step runs now; otherwise the settings dialog is
                    // shown and onActivityResult with code 50 resumes with the storage step.
                    if (canWriteSettings()) {
                        requestStoragePermission(GROUPID_RINGTONE, position);
                    } else {
                        requestSettingsPermission(GROUPID_RINGTONE, position);
                    }
                }
                break;
            }

            case GROUPID_NOTIFICATION_SOUND: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(GROUPID_NOTIFICATION_SOUND, position);
                    } else {
                        requestSettingsPermission(GROUPID_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }

            case GROUPID_ALARM_SOUND: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(GROUPID_ALARM_SOUND, position);
                    } else {
                        requestSettingsPermission(GROUPID_ALARM_SOUND, position);
                    }
                }
                break;
            }

            case GROUPID_SHARE: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The text is built from the selected row rather than the playing
                            // track, with the same fallback as the options-menu share.
                            String text = buildListeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        NowPlayingFormatter.getTitle(this, ringtoneTrack));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            }

            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }
                // The play intent is started once the download has finished
                int requestCode = RequestCodes.next();
                // FLAG_IMMUTABLE exists from API 23, so older versions pass no flags. The load
                // PendingIntent takes its own request code from RequestCodes.next, separate from
                // the auto-play one.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                Playlist currentPlaylist = playlist;
                String itemTitle = audioItem.title;
                Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                        null, this, AudioService.class);
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    // The play request names the playlist and the manager's action prefix, and
                    // carries a PendingIntent from createLoadIntent for Audio41113_playlist.json.
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio41113_PlaylistManager.getActionPrefix());
                if ((itemTitle != null) && !itemTitle.isEmpty()) {
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", itemTitle);
                }
                Intent loadIntent = Audio41113_PlaylistManager.createLoadIntent(this, "Audio41113_playlist.json");
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));
                // Without FLAG_UPDATE_CURRENT, an existing equal PendingIntent would be returned
                // with its old extras. The fresh request code keeps TRACK_INDEX and TITLE current.
                // Both are immutable, as Android 12 and later require a mutability flag.
                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, flags);
                // A bound cache service gets the request directly; otherwise the same download
                // reaches it as a DOWNLOAD intent with AUTOPLAY true and the play PendingIntent.
                if (autoPlayIntent != null) {
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(audioItem.source, false, true, autoPlayIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                        downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(downloadIntent);
                    }

                    logPlayEvent();
                    getString(R.string.Audio41113_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41113");
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case MENU_DOWNLOAD: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }
                // Download only: a direct call when bound, else a DOWNLOAD intent with AUTOPLAY
                // false and no play intent.
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.source);
                } else {
                    Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }

            case MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound service; no intent is sent when it is not bound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.source);
                    }
                }
                break;
            }

            case MENU_PLAY: {
                playTrack(position);
                logPlayEvent();
                getString(R.string.Audio41113_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41113");
                break;
            }

            case MENU_RESUME: {
                playTrack(position);
                logPlayEvent();
                getString(R.string.Audio41113_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41113");
                break;
            }

            case MENU_PAUSE: {
                // Pause and stop act only on the row that is the service's current track within
                // this screen's playlist; other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case MENU_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case MENU_RESTART: {
                if (audioService != null && playlist != null) {
                    boolean isChanged = false;
                    // On the current track the player seeks to 0 and the stored position is reset;
                    // on any other row only the stored position is reset, and only when the cache
                    // service is bound. The rows are redrawn when either happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
                        }
                        isChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
                        isChanged = true;
                    }
                    if (isChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case MENU_DELETE: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }
                // A bound service deletes directly; otherwise a DELETE intent carrying the source
                // reaches the cache service.
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(audioItem.source);
                }
                else {
                    Intent intent = new Intent(
                            "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                            audioItem.source);
                    startService(intent);
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The request is recorded first so the dialog, the permission callback and onActivityResult
     * can all pick it up. Without storage permission a rationale dialog or the system prompt
     * follows; with it, the sound is set now and the request cleared.
     */
    private void requestStoragePermission(int intentType, int selectedTrack) {
        pendingPermissionType = intentType;
        pendingPermissionTrack = selectedTrack;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // On the rationale path nothing is requested until OK is tapped.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when OK is
                                        // tapped; the negative button, any other button and back
                                        // all clear the request.
                                        ActivityCompat.requestPermissions(Audio41113.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener pendingPermissionReset =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        };
                showPermissionDialog(message, dialogListener, pendingPermissionReset);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        intentType);
            }
        }
        else {
            // Only the three sound types act; any other type just clears the request below.
            switch (intentType) {
                case GROUPID_RINGTONE: {
                    setRingtoneFromTrack(selectedTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case GROUPID_NOTIFICATION_SOUND: {
                    setRingtoneFromTrack(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case GROUPID_ALARM_SOUND: {
                    setRingtoneFromTrack(selectedTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener dialogClickListener,
            DialogInterface.OnCancelListener dialogCancelListener)
    {
        // One listener serves both buttons and tells them apart by its `which` argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(dialogCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the group id stored by requestStoragePermission; the track comes
        // from pendingPermissionTrack, which the bundle keeps across recreation.
        switch (requestCode) {
            case GROUPID_RINGTONE: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case GROUPID_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case GROUPID_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every request code, including those passed to the base class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Always shows the explanation dialog first; OK opens the system write-settings screen with
     * request code 50.
     */
    private void requestSettingsPermission(int intentType, int selectedTrack) {
        pendingPermissionType = intentType;
        pendingPermissionTrack = selectedTrack;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the write settings screen
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // ACTION_MANAGE_WRITE_SETTINGS exists from API 23, and this path
                                // is only reached when canWriteSettings is false, which happens
                                // only on API 23 and later.
                                intent.setData(Uri.parse("package:com.example.dev18.hebrewaudiobible"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener pendingPermissionReset =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
        showPermissionDialog(message, dialogListener, pendingPermissionReset);
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install from the manifest, so
        // there is nothing to ask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    void showTrackInfo(final AudioItem item, final StreamMetadata result) {

        // The fetch is marked finished at once; the dialog swap is posted to the UI thread through
        // handler.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(ID_TRACK_INFO_DIALOG);

                    // The analytics label depends on isNewHtml: a source differing from
                    // lastCheckedUrl logs "Valid 7.html", the same or a null source logs "Invalid
                    // 7.html".
                    if (isNewHtml(item.source)) {
                        Analytics.logEvent(
                                "Audio",
                                "Show Track Info",
                                "Valid 7.html");
                        return;
                    }
                    Analytics.logEvent(
                            "Audio",
                            "Show Track Info",
                            "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Example: with lastCheckedUrl null, "x" is new; once lastCheckedUrl is "x", "x" is not; a
     * null url is never new.
     */
    private boolean isNewHtml(String url) {
        return ((url != null) && !url.equals(lastCheckedUrl));
    }

    /**
     * Ids for the activity's managed dialogs handled by showDialog, onCreateDialog and
     * onPrepareDialog: 2 is the info dialog, 3 the progress dialog.
     */
    private static final int ID_TRACK_INFO_DIALOG = 2;
    private static final int ID_TRACK_INFO_PROGRESS_DIALOG = 3;
    boolean trackInfoShowing;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * volatile, so a write on one thread is seen by reads on others; it is restored from the
     * "LastBad7Html" key.
     */
    volatile String lastCheckedUrl;

    /**
     * A managed dialog is created once per id and reused until removeDialog; onPrepareDialog runs
     * on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case ID_TRACK_INFO_DIALOG: {
                // Rebuilt along with the dialog, so trackInfoView refers to the dialog currently
                // built for id 2.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear trackInfoShowing, so a later save does
                                // not reopen the dialog after recreation.
                                trackInfoShowing = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }).create();
                break;
            }

            case ID_TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; removing the dialog makes the next
                        // request build a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            pendingItem = null;
                            removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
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
     * Blanks the track-info fields before a fetch's result fills them.
     */
    void resetTrackInfo() {
        // Empty strings rather than null, so the length checks in prepareTrackInfoDialog hide
        // every optional section.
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
    void bindTrackInfo() {
        if (pendingItem != null) {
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
    void prepareTrackInfoDialog() {
        // Returns while the view does not exist yet; showing the dialog then creates it, and
        // onPrepareDialog calls this method again.
        if (!trackInfoShowing || trackInfoView == null) {
            return;
        }

        // An empty title shows the track_has_no_title text rather than a blank line.
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                titleText.setText(trackInfoTitle);
            } else {
                titleText.setText(getString(R.string.track_has_no_title));
            }
        }
        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each optional field shows its heading, divider and text together, or hides all three
        // with GONE so no empty gap remains; album, year, the shoutcast field and description
        // follow the same pattern.
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }
        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeadingView != null) {
                albumHeadingView.setVisibility(View.VISIBLE);
            }
            if (albumLineView != null) {
                albumLineView.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeadingView != null) {
                albumHeadingView.setVisibility(View.GONE);
            }
            if (albumLineView != null) {
                albumLineView.setVisibility(View.GONE);
            }
            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }
        }
        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeadingView != null) {
                yearHeadingView.setVisibility(View.VISIBLE);
            }
            if (yearLineView != null) {
                yearLineView.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeadingView != null) {
                yearHeadingView.setVisibility(View.GONE);
            }
            if (yearLineView != null) {
                yearLineView.setVisibility(View.GONE);
            }
            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }
        }
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeadingView != null) {
                shoutcastHeadingView.setVisibility(View.VISIBLE);
            }
            if (shoutcastLineView != null) {
                shoutcastLineView.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeadingView != null) {
                shoutcastHeadingView.setVisibility(View.GONE);
            }
            if (shoutcastLineView != null) {
                shoutcastLineView.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
            }
        }
        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeadingView != null) {
                descriptionHeadingView.setVisibility(View.VISIBLE);
            }
            if (descriptionLineView != null) {
                descriptionLineView.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the scroll runs after layout, when the description has its height;
                    // scrolling before layout would be clamped to 0.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (descriptionHeadingView != null) {
                descriptionHeadingView.setVisibility(View.GONE);
            }
            if (descriptionLineView != null) {
                descriptionLineView.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on each showDialog and also when managed dialogs are restored after recreation, so
        // a restored pending item starts its fetch again.
        switch (id) {
            case ID_TRACK_INFO_DIALOG: {
                prepareTrackInfoDialog();
                break;
            }
            case ID_TRACK_INFO_PROGRESS_DIALOG: {
                // A null item removes the progress dialog, shows an error toast and logs the error.
                final AudioItem selected = pendingItem;
                if (selected == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorToast(this));
                    }
                    Analytics.logEvent(
                            "Audio",
                            "Show Track Info",
                            "Error (AudioItem null)");
                    break;
                }

                // Live streams get their Shoutcast info
                if (selected.type.isLiveStream()) {
                    // A source already seen skips the network and shows the info with empty
                    // metadata at once.
                    if (isNewHtml(selected.source)) {
                        pendingItem = selected;
                        MetadataFetchTask task = new MetadataFetchTask(new TrackLoadResultListener(this, selected));
                        // pendingTask is kept so onDestroy and the progress dialog's cancel
                        // listener can stop the fetch.
                        pendingTask = task;
                        task.execute(selected.source);
                    } else {
                        showTrackInfo(selected, StreamMetadata.empty());
                    }
                    break;
                }

                pendingItem = selected;
                // Non-stream items read tag metadata; the callback fills the fields and shows
                // dialog 2.
                MetadataCallback delegate = new TrackInfoMetadataCallback(this, selected);
                if (selected.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(delegate);
                    pendingTask = task;
                    try {
                        String fileName = selected.source;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "f" and uri "a.mp3" give "f/a.mp3". A null or empty
                        // folder uses the uri alone.
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws an IOException when the path names no asset or the asset
                        // is stored compressed.
                        task.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        // The pending state is cleared and a toast shows the title, two line
                        // breaks and the not-found message.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Audio41113.this,
                                            selected.title
                                                    + System.getProperty("line.separator") + System.getProperty("line.separator")
                                                    + getString(R.string.track_info_not_found_file),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    break;
                }
                FileInfoTask task = new FileInfoTask(delegate);
                pendingTask = task;
                // Any other item is read from its source by FileInfoTask.
                task.execute(selected.source);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings screen opened by requestSettingsPermission. The result code is
        // not used; the permission is checked directly, and only a request still holding both a
        // type and a track moves on to the storage step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as capable; only PHONE_TYPE_NONE, as on devices
        // without a radio, returns false.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    // Sets the given track as the specified type of sound
    private void setRingtoneFromTrack(int position, int ringtoneType) {
        // The checks run in order and each failure shows its own toast and stops: mounted external
        // storage, a playlist, a valid item, not a live stream, and for ringtones a phone-capable
        // device.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist folder and the sound type go to SetRingtoneService, which reports
        // back with the RINGTONE_SET or ERROR broadcast.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra(
                "com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM",
                audioItem);
        intent.putExtra(
                "com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra(
                "com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
        startService(intent);
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Example: title "T", artist "A", no album, year "2001" and a URL give "T (A, 2001) " followed
     * by the URI, wrapped in R.string.listening_to. With no title the URI alone is used; with
     * neither, the result is "".
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                // Details are joined with ", " in the order artist, album, year, leaving out
                // absent parts. Example: title "T" with album "B" and year "Y" gives "T (B, Y)";
                // with only year "Y" it gives "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + audioItem.artist;
                        if (hasAlbum) {
                            details = details + ", " + audioItem.album;
                        }
                        if (hasYear) {
                            details = details + ", " + audioItem.year;
                        }
                    } else if (hasAlbum) {
                        details = details + audioItem.album;
                        if (hasYear) {
                            details = details + ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        details = details + audioItem.year;
                    }
                    title = details + ")";
                }
                // Only URL items get their source appended; a file or asset item with a title
                // shares just the title.
                if (audioItem.isUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.source;
                } else {
                    text = title;
                }
            } else if ((audioItem.source != null) && (audioItem.source.length() > 0)) {
                // With no title the source alone is used, even for a non-URL item.
                text = audioItem.source;
            }
        }

        // listening_to is applied once here, so callers get either the formatted text or "".
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent intent;
        switch (v.getId()) {
            // Play hands this screen's playlist to the service and starts from its current index,
            // or 0 without a playlist; unlike playTrack it does not call setResumePlayback.
            case R.id.play: {
                if (audioService == null) {
                    break;
                }

                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);

                logPlayEvent();
                getString(R.string.Audio41113_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41113");
                break;
            }
            case R.id.pause: {
                if (audioService == null) {
                    break;
                }

                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
                break;
            }
            case R.id.stop: {
                if (audioService == null) {
                    break;
                }
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
                break;
            }
            case R.id.prev: {
                // While the service plays this list, prev and next go to the service; otherwise
                // only the local current index moves and the rows are redrawn, without starting
                // playback.
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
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
                break;
            }

            case R.id.next: {
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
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
                break;
            }

            case R.id.indicator_shuffle: {
                // Any mode other than SEQUENTIAL counts as on, so a tap turns shuffle off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }

    private void showRefreshBusy() {
        if (refreshMenuItem == null) { // too early, show when the menu is created
            progressOnReady = true;
        }
        else {
            // Expanding the refresh item's action view is the busy indicator; hideRefreshBusy
            // collapses it again.
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressOnReady = false;
        }
    }

    private void hideRefreshBusy() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressOnReady = false;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;

            updateServiceState();

            // A service paused on this playlist makes the current time blink, the same as a Paused
            // broadcast does.
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Set playlist in service or take over the service's playlist
            if ((playlist != null) && (audioService != null)) {
                // A non-empty service playlist that matches this screen's is adopted as is and
                // handed to the adapter; a non-empty playlist from another screen is left alone;
                // an empty or missing one is replaced by this screen's.
                Playlist savedPlaylist = audioService.getPlaylist();

                if ((savedPlaylist != null) && (savedPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(savedPlaylist)) {
                        playlist = savedPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(savedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // Consumes an auto-play or sync request that refreshAdapter could not handle
                // before the service was bound. As there, an auto-play track starts only when the
                // service is stopped, or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playlistSyncPending = false;
                } else if (playlistSyncPending) {
                    playTrack(0);
                    playlistSyncPending = false;
                }
            }

            // The indicators follow the stored preferences, not the service's modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Both calls run on every connection, that is after each onStart bind, in this order.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio41113_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears cacheObserver as well; the service reference itself stays.
            cacheObserver = null;
        }
    };

    // Updates the seek bar and current time while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // seekBar is cleared in onStop, so the chain of posts ends there even while playback
            // continues.
            if ((audioService == null) || (seekBar == null)) {
                return;
            }
            int position = audioService.getCurrentPosition();
            // -1 (no position) still goes to the seek bar, but the label shows "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            // Reposts every 1000 ms only while playing; a pause or stop ends the chain until
            // updateServiceState posts it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(Audio41113.this.progressUpdater, 1000L);
            }
        }
    };

    private void updateServiceState() {
        // Looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // This branch covers a service playing this list: an enabled seek bar whose max is the
        // duration, title, position and total time, a 1000 ms update chain while playing, and a
        // user-seek listener. Otherwise everything resets to the no-track state.
        if ((audioService != null) && isServicePlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view has not been looked up, no status
                // exists, or the status is the no_track text, so a message set by a broadcast
                // stays.
                if ((trackTitleView == null) || (statusText == null)
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // -1 shows "0:00" instead of a formatted time.
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // fromUser is false for setProgress calls made by this class, so only drags
                    // seek; the label follows the drag even if the service has since moved to
                    // another playlist.
                    if (fromUser && (audioService != null)) {
                        if (isServicePlayingPlaylist()) {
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
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // The no-track state also stops the blink and redraws the rows.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        showNoTrackUi();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * maxAge is in milliseconds, and 0 is passed while track info is involved. The manager answers
     * with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which the receiver starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.action.LOAD",
                null,
                this,
                Audio41113_PlaylistManager.class);
        intent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41113_playlist.json");
        intent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through setPlaylist rather than the intent, so it
     * must be set before the service is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.action.SAVE",
                null,
                this,
                Audio41113_PlaylistManager.class);
        intent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41113_playlist.json");
        Audio41113_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Example: while the service plays another screen's playlist, isPlaying is true but the
        // play button is shown here. Afterwards exactly one of play and pause is visible when both
        // exist.
        isPlaying = isPlaying && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                // SHUFFLE only changes the tint and keeps whatever drawable the button already
                // has.
                case SHUFFLE: {
                    shuffleButton.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                // ONE_TRACK switches to the repeat-one drawable; OFF, ALL_TRACKS and unknown modes
                // use the plain repeat drawable.
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);
                    repeatButton.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String text) {
        if ((text == null) || (text.length() <= 0)) {
            return;
        }

        // One Toast is created on first use and reused, so repeated taps change the text of the
        // same toast.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void setTotalTime(String totalTime) {
        // Cleared in onStop, so the view is looked up again after a restart.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, and onSaveInstanceState keeps it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Stops blinking and shows the current time
    private void showNoTrackUi() {
        // Both steps are skipped when the time view has not been looked up yet.
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False when no cache service is bound or the uri is null or empty. Otherwise the file at the
     * service's path for that uri must exist.
     */
    private boolean cacheFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    private void setTrackInfo(AudioItem item, StreamMetadata result) {
        // Compared with StreamMetadata.empty() by reference. The Shoutcast block has five lines:
        // status, current and unique listeners, peak, maximum, and bitrate. A non-zero status
        // shows as online.
        if (result != null && result != StreamMetadata.empty()) {
            String linesep = System.getProperty("line.separator");
            // Example: item title "News" with song title "Live" gives "News", two line separators,
            // then "Live"; an empty song title leaves the item title alone.
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + linesep + linesep + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(result.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(linesep)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(linesep)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(linesep)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners)).append(linesep)
                    .append(getString(R.string.metadata_bitrate,
                            result.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Artist, album and year are always blank here; the description comes from the item.
        trackInfoDescription = item.description;
    }

    private void resetSeekBar() {
        // Used for the Stopped state; unlike updateServiceState it keeps an already cached seek
        // bar reference.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    // Syncs the current track of a loaded playlist with the service and hands it to the service
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing without a service or a loaded playlist; a service holding no playlist just
        // receives the loaded one below.
        if (audioService == null || loadedPlaylist == null) {
            return;
        }
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            Playlist.validate();
            // When the service's playlist isIdenticalTo this screen's, the index carry-over is
            // skipped and only the player state is copied. A service on a different playlist keeps
            // its own list, and the method returns.
            if (!audioServicePlaylist.isIdenticalTo(playlist)) {
                if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                    return;
                }
                int index = audioServicePlaylist.getCurrentIndex();
                // The service's index is trusted only when its item matches the service's current
                // item; otherwise that item is looked up in the loaded list, first as an item and
                // then by source. Example: found at 2, so index 2 is set there; not found gives -1
                // and the loaded index is left as it was.
                if (index == -1
                        || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        index = loadedPlaylist.indexOf(audioItem);
                        if (index == -1) {
                            index = loadedPlaylist.indexOfSource(audioItem.source);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (loadedPlaylist.isValidIndex(index)) {
                    loadedPlaylist.setCurrentIndex(index);
                }
            }
            // The loaded playlist takes over the service's player state before being handed to it.
            loadedPlaylist.playerState = audioService.getPlayerState();
        }
        audioService.setPlaylist(loadedPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Reads the stored preferences, so the indicators match what onPrepareOptionsMenu checks.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, so it compares the service's list with
                // the old local one. Example: a service with no playlist gives true; a service on
                // another screen's list gives false and keeps that list.
                boolean syncPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Read before the swap; the loaded list's modes are overwritten with these.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio41113_PlaylistManager.getPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // Loading from file resets the modes, so set them back
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    // The loaded list, now carrying the stored modes, is written back to
                    // Audio41113_playlist.json straight away.
                    savePlaylistToFile();

                    // A service that had no playlist or held this one is given the new object.
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateServiceState();

                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Handled like PLAYLIST_LOADED, except that nothing is saved here, since the expansion
            // was requested with SAVE_AFTER_EXPANDING, and the busy indicator is hidden even when
            // no playlist came back.
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio41113_PlaylistManager.getPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshBusy();
                return;
            }

            // Only ERROR reaches the status switch; PLAYLIST_SAVED and other actions do nothing.
            // PlaylistStatus.valueOf throws on a name it does not know; ERROR_EXPANDING hides the
            // busy indicator, loading and saving errors change nothing here.
            if (!"com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev18.hebrewaudiobible.Audio41113.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshBusy();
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
            // Every cache broadcast redraws all rows, which show each track's cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    // Title updates and state changes from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts while the service plays another screen's playlist are ignored entirely.
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name: valueOf throws
                // NullPointerException when it is missing and IllegalArgumentException for an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and resets position and blink for
                    // the new track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showNoTrackUi();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets the seek bar and shows play; a real title is cleared to ""
                    // while the no_track text is kept.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showNoTrackUi();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        showNoTrackUi();
                        break;
                    }
                    // Paused shows play and starts the blinking time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row shows the current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int newPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track text; while stopped, any text becomes "" unless
                // the title is already no_track, matching the Stopped handling.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null)
                        && (audioService.getPlayerState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            // Only ERROR reaches this branch; its message, when present, replaces the title.
            if (!"com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Syncs the cache states of the playlist items with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, since both callbacks read every object through it.
         */
        Audio41113 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshAdapter = (Boolean) result;
            // Runs on the main thread; a cancelled task or an unchanged result leaves the rows as
            // they are.
            if (!isCancelled() && refreshAdapter && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean isChanged = false;
            // Without a cache service nothing is checked and false is returned.
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Both settings are read once per run, before the loop.
                boolean storageAvailable = CacheSettings.isEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sync = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used when the service plays another list, so no row
                    // counts as current.
                    AudioItem currentItem = sync ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String audioUrl = audioItem.source;
                        boolean isCurrent = audioItem.isSameItem(currentItem);

                        if (activity.audioCacheService.isLoaded(audioUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
                            // Reconciles each loaded cache entry with the disk: a saved item whose
                            // file is gone, or whose cache is disabled, is unmarked; a DOWNLOADED
                            // entry becomes saved when its file exists and READY otherwise.
                            // Example: saved, cache enabled, file missing gives setSaved(false)
                            // and a redraw.
                            if (cacheItem.saved) {
                                if (!(storageAvailable && activity.cacheFileExists(audioUrl))) {
                                    activity.audioCacheService.setSaved(audioUrl, false);
                                    isChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cacheFileExists(audioUrl)) {
                                    activity.audioCacheService.setSaved(audioUrl, true);
                                } else {
                                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.READY);
                                }
                                isChanged = true;
                            }

                            CacheItem.CacheState currentCacheState = cacheItem.state;
                            // With automatic download on, a QUEUED downloadable item that is not a
                            // live stream is downloaded; a PLAYING or STREAMING entry that is not
                            // the service's current track becomes STOPPED.
                            if (downloadEnabled && (currentCacheState == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.source);
                                }
                            }
                            else if (((currentCacheState == CacheItem.CacheState.PLAYING)
                                    || (currentCacheState == CacheItem.CacheState.STREAMING))
                                    && (!sync || !isCurrent)) {
                                activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                isChanged = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING from the player; a
                        // paused player gives PAUSED, and any other state leaves the entry
                        // unchanged.
                        if (sync && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                            }
                            isChanged = true;
                        }
                    }
                } else {
                    // Without an audio service only the disk reconciliation runs, with no play
                    // states.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.source;
                        if (activity.audioCacheService.isLoaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.saved) {
                                if (storageAvailable && activity.cacheFileExists(url)) {
                                    continue;
                                }
                                activity.audioCacheService.setSaved(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.cacheFileExists(url)) {
                                    activity.audioCacheService.setSaved(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.READY);
                                }
                            }
                            isChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed so onPostExecute can unbox it.
            return new Boolean(isChanged);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    final class TrackInfoErrorToast implements Runnable {
        final Audio41113 owner;

        TrackInfoErrorToast(Audio41113 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // The progress dialog is removed before the toast, so no spinner is left behind it.
            owner.removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static, so it reaches its activity only through owner.
     */
    static final class TrackInfoMetadataCallback implements MetadataCallback {
        final Audio41113 owner;
        final AudioItem item;

        TrackInfoMetadataCallback(Audio41113 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata trackMetadata) {
            // Order matters: the fields are reset and filled, bindTrackInfo copies the tags to the
            // pending item and clears it, and trackInfoShowing must be true before
            // prepareTrackInfoDialog, which otherwise returns at once. On the first show
            // trackInfoView is still null; showDialog then creates the dialog and onPrepareDialog
            // fills it.
            owner.removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
            owner.resetTrackInfo();
            owner.trackInfoTitle = item.title;
            if (trackMetadata != null) {
                owner.trackInfoArtist = trackMetadata.artist;
                owner.trackInfoAlbum = trackMetadata.album;
                owner.trackInfoYear = trackMetadata.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // Tag metadata never fills the shoutcast field, so that section stays hidden.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.bindTrackInfo();
            owner.trackInfoShowing = true;
            owner.prepareTrackInfoDialog();
            owner.showDialog(ID_TRACK_INFO_DIALOG);
            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }
}
