/*
 * Runs one audio playlist screen: a track list, a control bar with seek bar and times, and
 * per-track context actions. onStart binds AudioService for playback, starts and binds
 * AudioCacheService for downloads, and registers local receivers. Messages from those services and
 * from Audio41093_PlaylistManager then update the controls and rows, and onStop undoes each step.
 * The playlist is either built at once from resource arrays or loaded and expanded by the playlist
 * manager; shuffle and repeat modes live in shared preferences and are copied onto both the local
 * and the service playlists. Track info comes from background fetches whose results fill fields
 * shown by a managed dialog.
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
 * Serves as click listener for the control buttons and as the adapter's item-click and
 * context-menu listener; updatePlaylistView passes this activity to PlaylistAdapter in all three
 * roles.
 */
public class Audio41093
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean isFirstLaunch = true;

    /**
     * Static, so one instance is shared by every instance of this screen and survives its
     * recreation; checkActivityState hands it to the base class check.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it is null until the
     * bind completes, so every use below checks it first.
     */
    private AudioService audioService;
    /**
     * The cache service instance from cacheServiceConnection. While it is null, the context
     * actions fall back to starting the cache service with an intent.
     */
    private AudioCacheService audioCacheService;
    private TrackInfoLoader serviceTracker;
    /**
     * Holds bindService's return value from onStart before any connection arrives, so onStop
     * unbinds whenever a bind was accepted; a disconnect clears it.
     */
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop so a running reconciliation does not keep working on this
     * screen after it stops.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    private String statusText;
    /**
     * Set when the refresh spinner is requested before the options menu has created
     * refreshMenuItem; onCreateOptionsMenu starts the spinner once the item exists. The flag is
     * kept across restarts through the bundle.
     */
    private boolean startProgressWhenActionReady;
    private View trackInfoView;
    /**
     * True while the track-info dialog (id 2) is meant to be visible; its OK button and cancel
     * clear it. onCreate reads the saved value to pass a maximum age of 0 instead of one day when
     * reloading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable,
     * since only expandable playlists can be refreshed through expandPlaylist.
     */
    private boolean needRefreshAction;
    private int controlsBackgroundColor;
    /**
     * Used to tint the active controls. applyThemeColors overwrites it from the toolbar theme or
     * from applyColors, and until then this initial value applies; secondaryColor tints inactive
     * mode indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Passed to NowPlayingFormatter.getTitle when a share text has to fall back to a generic
     * title; it starts at -1.
     */
    int selectedIndex = -1;

    /**
     * The context-menu group (MENU_RINGTONE, MENU_NOTIFICATION_SOUND or MENU_ALARM_SOUND) and the
     * playlist index waiting for a permission, -1 when nothing waits. They are saved in the bundle
     * so a recreated activity can still finish the request in onActivityResult.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast statusToast = null;

    /**
     * audioServiceBound turns true only in onServiceConnected. bindingStarted is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending and
     * onStop still unbinds a bind that never connected.
     */
    private boolean audioServiceBound = false;
    private boolean bindingStarted = false;
    /**
     * True when the track arrays need the playlist manager to expand them. It picks the load path
     * in onCreate, makes onStop save the playlist, and makes onRestart reload the playlist or
     * reuse the manager's result.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first place that sees both the playlist and the bound service plays index 0
     * and clears the flag; onCreate sets it to false.
     */
    private boolean startFromFirstTrack;
    /**
     * Set when the activity hands over a retained instance during a configuration change, and
     * cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Each flag gates one context-menu entry in populateContextMenu and the matching case in
     * onContextItemSelected. With these defaults only sharing and the download entries appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu shows the share item as an always-visible action or
     * removes it.
     */
    private boolean showShareAction = true;
    /**
     * The visibility the blinker applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted by
     * track-info callbacks run there and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /** When non-negative, indicates that an item should be played once the service
     * is bound to the activity. */
    private int autoPlayTrackIndex = -1;

    /** Toggles the visibility of the current time while playback is paused. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Runs on each BlinkTimer tick. Nothing happens until currentTimeView has been looked up,
        // so ticks before then do not flip blinkVisible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Visibility follows the flag and the flag then flips, so successive ticks
                // alternate VISIBLE and INVISIBLE. INVISIBLE keeps the view's space, so the
                // controls do not shift.
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the lowercase event key: "Audio" lowercased plus the suffix gives "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final boolean checkActivityState() {
        return activityState.check(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio41093_activity_title);
    }

    /**
     * Builds the control bar, restores the track-info and status state saved by
     * onSaveInstanceState, then obtains a playlist. Restoring comes first because the saved flags
     * decide how old a stored playlist may be before it is reloaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41093_activity_title);

        // Initialize music controls
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a ViewStub that is inflated here once. With NO_ID the inflated
        // root keeps the id its own layout gives it rather than taking a new one, and the stub is
        // hidden if inflation yields no view.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are cached in fields because setPlayButtonState swaps their visibility on
        // every state change; prev, next and the two mode indicators only need this activity as
        // their click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);
        final ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);

        // The list view is required: it is used without a null check here and in several handlers.
        // A fixed size tells RecyclerView that changes to the rows do not change its own size, and
        // the rows are laid out vertically.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when track info was showing or being fetched before the restart.
        boolean trackInfoPending;
        // trackInfoPending becomes true when the info dialog was open or an info fetch was still
        // running, in which case its item was parcelled. Either case makes loadPlaylistIfStale
        // below receive a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text goes straight to the title view, so an error or "no track"
            // message survives rotation.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The -1 defaults match the "nothing pending" value used by the permission code.
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingPermissionTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
        } else {
            trackInfoPending = false;
        }

        // AutoPlayTrack names a playlist index to start once the service is bound; a missing extra
        // gives -1, meaning no auto-play. Whichever of onServiceConnected and updatePlaylistView
        // first sees both the playlist and the service consumes the index, resetting it to -1
        // whether or not the track started.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirstTrack = false;

        // When the playlist manager is not active, this screen decides for itself. An expandable
        // playlist is requested from the manager's saved file; any other playlist is built at once
        // from the four resource arrays.
        if (!Audio41093_PlaylistManager.isActive(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio41093_track_types,
                    R.array.Audio41093_track_files);
            if (playlistExpandable) {
                // Keeps the refresh action, then asks the manager for the saved playlist; the
                // answer arrives later as a broadcast handled by PlaylistManagerReceiver. 86400000
                // ms is one day, and 0 is passed instead while track info was open or pending.
                needRefreshAction = true;
                // Ask PlaylistManager to load the saved playlist.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the files, titles,
                // descriptions and types arrays, with the saved shuffle and repeat modes and this
                // class as owner, and it is shown right away.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same id, so both ways of building produce playlists with
                // one id.
                playlistExpander.id = "Audio41093/playlist_351664_214224_41093";
                final Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this,
                        R.array.Audio41093_track_files,
                        R.array.Audio41093_track_titles,
                        R.array.Audio41093_track_descriptions,
                        R.array.Audio41093_track_types);
                tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClass = getClass().getName();
                playlist = tracksExpander.build();
                updatePlaylistView();
            }
        } else {
            // The manager already holds a playlist, which may still be null while it works.
            // Expandability is recomputed only on a fresh start; after a restart the bundle value
            // is kept.
            playlist = Audio41093_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) updatePlaylistView();
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio41093_track_types,
                        R.array.Audio41093_track_files);
            }

            // Check if PlaylistManager is expanding playlist.
            if (Audio41093_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyThemeColors to take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Chooses the two control colors and tints the controls. A primaryColor of -1 means the
     * toolbar theme's active color when the theme has a toolbar style; otherwise the current value
     * stays. The secondary color starts equal to the primary and becomes the theme's inactive
     * color when a toolbar style exists. Buttons, title and times get the primary color, while the
     * shuffle and repeat indicators get the secondary; updateShuffleIndicator and
     * updateRepeatIndicator later switch active modes to the primary.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            final int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, toolbarThemeId));
            }
        } else
            this.primaryColor = primaryColor;
        this.secondaryColor = this.primaryColor;
        final int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbarThemeId), this.primaryColor);
        }
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(this.primaryColor);
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(this.primaryColor);
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(this.primaryColor);
    }

    /**
     * A background of -1 leaves the control bar's background as it is. The primary color, -1
     * included, is passed on to applyThemeColors.
     */
    @Override
    protected final void applyColors(int backgroundColor, int primaryColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Reconnects everything onStop released: the playback service bind, the four local receivers
     * and the cache service. Each receiver is created and registered only while its field is null,
     * and onStop unregisters and nulls it, so repeated starts never register a receiver twice. The
     * receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
     * reach them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so that a bind already in flight, for example one started by
        // playTrackAt, is not repeated.
        if (!audioServiceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The playback receiver listens for state, now-playing text, position, track change and
        // error broadcasts.
        if (audioServiceReceiver == null) {
            // Create broadcast receiver to receive messages from our service.
            IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            // Create broadcast receiver to receive messages from the ringtone service.
            IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // These five actions are the playlist manager's answers to the LOAD, SAVE and EXPAND
        // requests this screen sends.
        if (playlistManagerReceiver == null) {
            // Create broadcast receiver to receive messages from the playlist manager.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // cacheServiceBound records whether the bind was accepted, before onServiceConnected
            // runs.
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Any of these four cache broadcasts makes AudioCacheServiceReceiver redraw the list.
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Before the service connects, this shows the idle state with the no-track title;
        // onServiceConnected calls it again with live values.
        updatePlayerUi();
    }

    /**
     * Only expandable playlists are checked, as fixed ones are rebuilt from resources. Receivers
     * are unregistered while the screen is stopped, so a finished expansion could not have been
     * received then. If the manager reports EXPANDED, that broadcast is replayed by calling a new
     * receiver directly and nothing is reloaded; a SAVED playlist is reloaded when older than one
     * day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio41093_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                new PlaylistManagerReceiver().onReceive(this, new Intent(
                        "com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Check for playlist updates every 24 hours.
                loadPlaylistIfStale(86400000L);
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
     * Saves the list scroll position and the playlist's player state every time the screen leaves
     * the foreground, so updatePlaylistView can scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Releases what onStart set up. The expandable playlist is saved first, while it is still
     * held, unless the manager is already saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable playlists are saved; a fixed playlist is rebuilt from the resource
        // arrays in onCreate.
        if (playlistExpandable && playlist != null && !Audio41093_PlaylistManager.isSavingOrExpanding(this)) {
            // Save playlist.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The service is unbound if it was bound or a bind was started. The flags are reset so
        // onStart can bind again.
        if (audioServiceBound || bindingStarted) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingStarted = false;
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

        // Clearing the cached title view and seek bar forces fresh lookups after a restart; a null
        // trackTitleView also makes updatePlayerUi reload the title from the service. With seekBar
        // null, a pending progressUpdater tick stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Stops the info fetch and drops its item so no late result fills the dialog, and stops the
     * blinker before the views go away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated with retained state; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Writes the state that onCreate reads back, so the keys in both places must match. The info
     * dialog's scroll offset is read from its live ScrollView and written only while the dialog is
     * showing; otherwise no offset is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadInfoUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingPermissionType", pendingPermissionType);
        savedInstanceState.putInt("PendingPermissionTrack", pendingPermissionTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a playlist and save it to
     * Audio41093_playlist.json. The manager's current playlist is first set to one built with this
     * screen's id, owner and saved modes but without adding tracks, and the four array ids travel
     * in the intent. The result comes back as PLAYLIST_EXPANDED or ERROR, which stop the spinner
     * started here.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio41093_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio41093/playlist_351664_214224_41093";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClass = getClass().getName();
        Audio41093_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41093_track_files);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41093_track_titles);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41093_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41093_track_types);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41093_playlist.json");
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show refresh action.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, restores the saved scroll position and starts a pending
     * auto-play. The adapter is created on the first call and only given the new playlist on later
     * ones, so its listeners stay in place.
     */
    private void updatePlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio41093));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // listIndex is the first fully visible row stored by savePlaybackState in this activity's
        // own preferences; the default 0 scrolls to the top.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play needs both the playlist and the bound service. A requested track starts only
        // when the service is stopped, or paused on another playlist. For example, with the
        // service paused on this same list and autoPlayTrackIndex 3, nothing starts, but the index
        // is still reset to -1 so it is never replayed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrackAt(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            } else {
                // Without a requested index, index 0 is started under the same condition, and only
                // when startFromFirstTrack is set.
                if (!startFromFirstTrack)
                    return;
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrackAt(0);
            }
            startFromFirstTrack = false;
        }
    }

    /**
     * Plays the tapped row and logs a play event; negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0)
            return;

        playTrackAt(position);

        getEventKey();
        getString(R.string.Audio41093_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41093");
    }

    /**
     * Starts playback of one row. The local playlist's current index moves first; then the whole
     * playlist goes to the service with a start position of 0 and no resume, and the play intent
     * carries TRACK_INDEX. startService keeps the service running independently of the bind. When
     * no adapter item exists at the position, nothing is sent, although the current index has
     * already moved.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
            startService(intent);

            // Invalidate non-existing track title.
            trackTitleView = null;

            // If the service is not bound yet, the same intent is bound and the UI update is left
            // to onServiceConnected.
            if (!audioServiceBound) {
                bindingStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Handles the playback service bind started by onStart or playTrackAt.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance so that we can call its public methods.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // From here on the other handlers treat the service as connected.
            audioServiceBound = true;

            updatePlayerUi();
            // A service paused on this screen's playlist starts the blinking time at once.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // Reconciles the playlists. If the service already holds this playlist by
            // isSamePlaylist, the local field adopts the service's object, so the current index
            // and order match what is playing; if the service holds nothing, it receives the local
            // playlist. A service busy with a different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // A requested track starts under the same rule as in updatePlaylistView.
                // startFromFirstTrack, by contrast, starts index 0 here without checking the
                // service state.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    startFromFirstTrack = false;
                } else if (startFromFirstTrack) {
                    playTrackAt(0);
                    startFromFirstTrack = false;
                }
            }

            // Indicators are redrawn now that the service can also report modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * Handles the cache service bind made in onStart.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance so that we can call its public methods.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is set on every connection before mergeAndDeleteCache is given
            // this screen's own cache file name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio41093_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            serviceTracker = null;
        }
    };

    /**
     * Redraws every row on any of the registered cache actions; the intent's extras are not read.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the playlist manager's answers to LOAD, SAVE and EXPAND. It also runs directly from
     * onRestart, with a PLAYLIST_EXPANDED intent built there.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because it compares the service's list
                // with the old local playlist. It is true when the service has no playlist or
                // holds this same one, and false when the service is unbound or playing another
                // screen's list.
                boolean playlistSynced = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Preserve shuffle and repeat mode from previous playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist arrives through the manager's static current playlist, not
                // through the intent. This local variable shadows the field, hence the qualified
                // Audio41093.this.playlist below.
                final Playlist playlist = Audio41093_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio41093.this.playlist = playlist;
                    Audio41093.this.playlist.repeatMode = repeatMode;
                    Audio41093.this.playlist.shuffleMode = shuffleMode;

                    // Order matters: the service's current track is carried into the new list
                    // before the view shows it, and savePlaylist then stores the merged list.
                    updatePlaylistFromService(Audio41093.this.playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    savePlaylist();

                    if (playlistSynced) {
                        // Update service playlist to the one just loaded.
                        audioService.setPlaylist(Audio41093.this.playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, one is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistSynced = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Preserve shuffle and repeat mode from previous playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same steps as PLAYLIST_LOADED, except that nothing is saved here; expandPlaylist
                // already asked the manager to save after expanding.
                final Playlist playlist = Audio41093_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio41093.this.playlist = playlist;
                    Audio41093.this.playlist.repeatMode = repeatMode;
                    Audio41093.this.playlist.shuffleMode = shuffleMode;

                    updatePlaylistFromService(Audio41093.this.playlist);
                    updatePlaylistView();
                    updateModeIndicators();

                    if (playlistSynced) {
                        // Update service playlist to the one just loaded.
                        audioService.setPlaylist(Audio41093.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a playlist was returned.
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other string.
                final String statusName = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion failure ends the spinner, since expandPlaylist is
                            // what starts it.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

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
     * Updates the control bar from playback broadcasts. Every action is ignored unless the service
     * is playing this screen's playlist, so playback started from another list leaves this
     * screen's controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name: valueOf throws
                // NullPointerException when the extra is absent and IllegalArgumentException for
                // an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While a track prepares, the title comes from the service, the pause button
                    // shows, blinking stops and the seek position resets to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayButtonState(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop cleared seekBar, so it is looked up again before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayButtonState(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no-track text, which is
                        // left in place.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // updatePlayerUi reloads duration and position and restarts the one-second
                        // progress ticks.
                        updatePlayerUi();
                        setPlayButtonState(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and blinks the current time.
                        setPlayButtonState(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each shows the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A non-empty text received while the
                // service is stopped is blanked, matching the Stopped branch, unless the title
                // already shows the no-track text.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist matches with
     * this screen's list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when both lists hold the same tracks.
     */
    private void updatePlaylistFromService(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validate();
                // The receiver has already set the field to newList, so this compares the service
                // list with the new one. If the two are not identical and are not the same
                // playlist, the method returns without touching the service.
                if (!serviceList.isIdenticalTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newList))
                        return;
                    int index = serviceList.getCurrentIndex();
                    // The service's own current index is trusted only while it points at the item
                    // the service is playing. Otherwise the item is looked up in newList with
                    // indexOf and then by its source. For example, if the service plays the track
                    // with source S and S sits at index 6 in newList, newList's current index
                    // becomes 6; an index of -1 fails isValidIndex and is ignored.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1)
                                index = newList.indexOfSource(currentItem.source);
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                // The service's playback state is copied onto the new list, and savePlaybackState
                // later writes it to preferences.
                newList.playerState = audioService.getPlayerState();
            }
            // The service then receives newList, including when it held no playlist before.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id is the row position, which is how onContextItemSelected finds both. Nothing is added for
     * an invalid position.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_TRACK_INFO, position, MENU_NONE,
                        R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony; isPhoneDevice treats a device without a
            // phone type as unable to ring.
            if (ringtoneEnabled && isPhoneDevice())
                menu.add(MENU_RINGTONE, position, MENU_NONE,
                        R.string.audio_context_menu_ringtone);

            if (notificationSoundEnabled)
                menu.add(MENU_NOTIFICATION_SOUND, position, MENU_NONE,
                        R.string.audio_context_menu_notification_sound);

            if (alarmSoundEnabled)
                menu.add(MENU_ALARM_SOUND, position, MENU_NONE,
                        R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(MENU_SHARE, position, MENU_NONE, R.string.audio_context_menu_share);

            // Remote files are downloaded to the audio cache (MENU_PLAY then plays it, MENU_DOWNLOAD
            // only downloads), cancelled while queued or downloading and deleted from it once there.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // When the cache service is not connected, CacheItem.empty() is consulted in its
                // place. A saved file offers deletion, a queued or running download offers
                // cancelling, and any other state offers the two download entries.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
                if (cacheItem.saved) {
                    menu.add(MENU_UNSAVE, position, MENU_NONE, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_UNDOWNLOAD, position, MENU_NONE, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(MENU_PLAY, position, MENU_NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_DOWNLOAD, position, MENU_NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Carries out a context-menu choice: the group id selects the action and the item id is the
     * playlist position.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 cannot be a row, so it goes to the base class.
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // The three sound cases need write access to system settings and then storage
            // permission. When settings are writable, the storage step runs at once; otherwise
            // requestSettingsPermission asks first and onActivityResult continues with the storage
            // step.
            case MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(MENU_RINGTONE, index);
                    else
                        requestSettingsPermission(MENU_RINGTONE, index);
                }
                break;

            case MENU_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(MENU_NOTIFICATION_SOUND, index);
                    else
                        requestSettingsPermission(MENU_NOTIFICATION_SOUND, index);
                }
                break;

            case MENU_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(MENU_ALARM_SOUND, index);
                    else
                        requestSettingsPermission(MENU_ALARM_SOUND, index);
                }
                break;

            case MENU_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // buildShareText returns an empty string when the item has neither
                            // title nor source; the generic listening text then stands in.
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to,
                                        NowPlayingFormatter.getTitle(this, selectedIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Only records the item and shows the progress dialog; onPrepareDialog for id 3 starts
            // the fetch that ends in the info dialog.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(index);
                    if (clickedItem != null) {
                        clickedItem.type.isLiveStream();
                        pendingTrackInfoItem = clickedItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads the track to the cache and plays it after the download. The play request
            // is wrapped in a PendingIntent for the audio service that carries the index, playlist
            // id, playlist manager prefix and title, plus a second PendingIntent that loads
            // Audio41093_playlist.json through the manager.
            case MENU_PLAY:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(index);
                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        // A fresh request code for each PendingIntent keeps them apart;
                        // PendingIntents whose intents differ only in extras would otherwise be
                        // matched as the same one and share extras.
                        int playIntentCode = RequestCodes.next();
                        // Both are immutable, as Android 12 and later require a mutability flag.
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

                        Playlist newList = playlist;
                        String newItemTitle = playItem.title;

                        Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                        if (newList != null)
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", newList.id);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio41093_PlaylistManager.getActionPrefix());
                        if (newItemTitle != null && !newItemTitle.isEmpty()) {
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", newItemTitle);
                        }
                        // Lets the audio service reload the playlist when it needs it.
                        Intent loadIntent = Audio41093_PlaylistManager.createLoadIntent(this,
                                "Audio41093_playlist.json");
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));

                        PendingIntent playPendingIntent =
                                PendingIntent.getService(this, playIntentCode, playIntent, flags);
                        // A connected cache service queues the download directly; otherwise the
                        // cache service is started with a DOWNLOAD intent carrying the source,
                        // AUTOPLAY and the play PendingIntent.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(playItem.source, false, true, playPendingIntent);
                            } else {
                                // Start the cache service to download the file and play it afterwards.
                                Intent downloadIntent = new Intent(
                                        "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", playItem.source);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventKey();
                            getString(R.string.Audio41093_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio41093");
                        } else
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Same download as MENU_PLAY, but with AUTOPLAY false and no play request.
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.download(downloadItem.source);
                        else {
                            Intent downloadIntent = new Intent(
                                    "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", downloadItem.source);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case MENU_UNDOWNLOAD:
                // Cancelling needs the connected cache service; without it this choice has no
                // effect.
                if (playlist != null && audioCacheService != null) {
                    AudioItem undownloadItem = playlist.getItem(index);
                    if (undownloadItem != null)
                        audioCacheService.cancelDownload(undownloadItem.source);
                }
                break;

            // MENU_START_PLAYBACK and MENU_RELOAD both restart the row from the beginning through
            // playTrackAt.
            case MENU_START_PLAYBACK:
                playTrackAt(index);

                getEventKey();
                getString(R.string.Audio41093_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41093");
                break;

            case MENU_RELOAD:
                playTrackAt(index);

                getEventKey();
                getString(R.string.Audio41093_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41093");
                break;

            // Pause and stop act only when the row is the service's current track in this same
            // playlist; other rows are ignored.
            case MENU_PAUSE_PLAYBACK: {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            }

            case MENU_STOP_PLAYBACK: {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            }

            // For the service's current row, playback seeks to 0 and the cache's stored position
            // is reset; for any other row only the stored position is reset. Rows are redrawn only
            // when the cache service took the reset.
            case MENU_RESET_POSITION: {
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getSource(index), 0);
                            positionReset = true;
                        }
                    } else if (audioCacheService != null) {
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
            }

            // Deletes the cached file, either directly or through a DELETE intent to the cache
            // service when it is not connected.
            case MENU_UNSAVE:
                if (playlist != null) {
                    AudioItem unsaveItem = playlist.getItem(index);
                    if (unsaveItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteDownload(unsaveItem.source);
                        else {
                            Intent deleteIntent = new Intent(
                                    "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", unsaveItem.source);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Returning true tells the framework the choice was handled.
        return true;
    }

    /**
     * Group ids of the context-menu entries. The three sound groups, 1 to 3, also serve as
     * permission request codes in requestStoragePermission, so MENU_RINGTONE's result arrives
     * under REQUEST_WRITE_EXTERNAL_STORAGE, which has the same value 1.
     */
    final private int MENU_NONE = 0;
    final private int MENU_TRACK_INFO = 6;
    final private int MENU_RINGTONE = 1;
    final private int MENU_NOTIFICATION_SOUND = 2;
    final private int MENU_ALARM_SOUND = 3;
    final private int MENU_SHARE = 4;
    final private int MENU_PLAY = 11;
    final private int MENU_DOWNLOAD = 12;
    final private int MENU_UNDOWNLOAD = 13;
    final private int MENU_START_PLAYBACK = 14;
    final private int MENU_RELOAD = 15;
    final private int MENU_PAUSE_PLAYBACK = 16;
    final private int MENU_STOP_PLAYBACK = 17;
    final private int MENU_RESET_POSITION = 18;
    final private int MENU_UNSAVE = 19;

    final private static int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Request code for the system settings screen opened by requestSettingsPermission;
     * onActivityResult matches on it.
     */
    final private static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Second step of setting a sound; the type and track are recorded first. Without storage
     * permission, a rationale dialog or the system prompt is shown, using the type as request
     * code; with it, the sound is set at once and the pending values are cleared. For example,
     * MENU_NOTIFICATION_SOUND (2) without permission leads to requestPermissions with code 2, and
     * onRequestPermissionsResult then sets TYPE_NOTIFICATION.
     */
    private void requestStoragePermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain the request before asking for the permission again.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs after this method has returned, so the request
                                // code is read from the field, which still holds the type.
                                ActivityCompat.requestPermissions(Audio41093.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // The group id maps to RingtoneManager's ringtone, notification and alarm types.
        switch (type) {
            case MENU_RINGTONE:
                setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_NOTIFICATION_SOUND:
                setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_ALARM_SOUND:
                setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Builds a two-button dialog. Both buttons share one click listener, which tells them apart by
     * the button constant; back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the menu group from requestStoragePermission. A grant sets the matching
     * sound for pendingPermissionTrack, while a denial or an empty result does nothing. The
     * pending values are cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * First step when system settings are not writable. It records the request, explains it, and
     * on OK opens the system screen that grants this app write access to settings; the reply
     * arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI limits the settings screen to this app's own entry.
                        intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Below API 23 writing settings is not a runtime permission, so it is assumed possible; from
     * API 23 on, Settings.System.canWrite answers.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A source for which no metadata fetch is started: onPrepareDialog shows empty info for it,
     * and isNewInfoUrl returns false for it. It is declared volatile, so a write from any thread
     * is visible to the main thread.
     */
    volatile String lastBadInfoUrl;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), cleared when the
     * result is shown or the fetch is cancelled, and parcelled in the bundle while a fetch runs.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the screen can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Texts shown by the info dialog; refreshTrackInfoViews hides each section whose text is
     * empty. They are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Fills the info fields from a stream metadata result and shows the info dialog. The task
     * fields are cleared on the calling thread, and all dialog work is posted to the main-thread
     * handler, so it runs on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        // Remove queued and in-progress tasks.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);
                    // This is a reference comparison with StreamMetadata.empty(). A null or empty
                    // result falls back to the item title and a blank stream status.
                    if (result != null && result != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A song title adds a blank line and the song below the track name, as in
                        // "Track", two platform line separators, then "Song".
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A streamStatus of 0 shows offline and any other value online, followed
                        // by listener counts, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(result.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream results carry no artist, album or year, so those sections are hidden;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the source matches lastBadInfoUrl.
                    if (isNewInfoUrl(item.source))
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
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
        // Without an item nothing is copied. With an item, even empty strings overwrite its tags.
        if (pendingTrackInfoItem != null) {
            pendingTrackInfoItem.artist = trackInfoArtist;
            pendingTrackInfoItem.album = trackInfoAlbum;
            pendingTrackInfoItem.year = trackInfoYear;
        }
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing.
     */
    void refreshTrackInfoViews() {
        // Update Track Information.
        if (showingTrackInfo && trackInfoView != null) {
            // Does nothing unless the dialog is marked showing and its view has been inflated. The
            // title always shows, falling back to track_has_no_title. Each of the five sections
            // below shows its heading, divider and text only for a non-empty value, and is GONE
            // otherwise.
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    titleText.setText(trackInfoTitle);
                else
                    titleText.setText(getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied through post, so it runs after the new
                    // description text has been laid out; ScrollView clamps a scroll made earlier
                    // to the old content height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null source that differs from lastBadInfoUrl. With no bad source recorded,
     * every non-null source counts as new.
     */
    private boolean isNewInfoUrl(String html) {
        return html != null && !html.equals(lastBadInfoUrl);
    }

    /**
     * Creates the two managed dialogs: 2 shows the track info and 3 waits for a fetch. The
     * framework caches each instance until removeDialog and calls onPrepareDialog before every
     * show.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Show track information.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The dialog's view is kept in trackInfoView so refreshTrackInfoViews and
                // onSaveInstanceState can reach it; OK and cancel both mark the info as no longer
                // showing.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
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
                // Show waiting dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait cancels the fetch, drops its item and removes the dialog;
                // when no task runs, the cancel changes nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    /**
     * Dialog 2 is refilled from the fields on every show. Dialog 3 starts the fetch for
     * pendingTrackInfoItem, so each show of the waiting dialog runs one fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                refreshTrackInfoViews();
                break;
            case 3:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams use MetadataFetchTask on their source, unless that source is
                    // lastBadInfoUrl, in which case the info is shown at once with an empty
                    // result.
                    if (item.type.isLiveStream()) {
                        if (isNewInfoUrl(item.source)) {
                            pendingTrackInfoItem = item;
                            MetadataFetchTask.ResultListener onTaskCompleteListener =
                                    new ShowTrackInfoLoadCallback(this, item);
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(onTaskCompleteListener);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{item.source});
                        } else
                            showTrackInfo(item, StreamMetadata.empty());
                    } else {
                        pendingTrackInfoItem = item;
                        MetadataCallback onFetchCompleteListener =
                                new ShowTrackInfoMetadataCallback(this, item);
                        // Assets are opened inside the playlist folder: folder "f" and source
                        // "a.mp3" give "f/a.mp3", while a null or empty folder leaves the source
                        // alone. Other sources go to FileInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(onFetchCompleteListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String url = item.source;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                if (handler != null)
                                    handler.post(new ShowTrackInfoFallback(this, item));
                            }
                        } else {
                            FileInfoTask contentFetchTask = new FileInfoTask(onFetchCompleteListener);
                            trackInfoTask = contentFetchTask;
                            contentFetchTask.execute(new String[]{item.source});
                        }
                    }
                } else {
                    // Without an item, ShowTrackInfoNotFound runs on the handler and an error
                    // event is logged.
                    if (handler != null)
                        handler.post(new ShowTrackInfoNotFound(this));
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Return from the write-settings screen. The result code is ignored because canWriteSettings
     * checks the real state. If writing is now allowed and a request is pending, the storage step
     * follows; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything but NONE. A device
     * without a phone radio reports NONE and gets false.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Final step of setting a sound. It needs mounted external storage, a playlist and a valid
     * index. Live streams are refused, and so is a ringtone on a device without telephony;
     * otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type, and reports back through the ringtone broadcasts.
     */
    private void setTrackAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem clickedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (clickedItem != null) {
                    if (clickedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getMediaTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", clickedItem);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the name used in messages. Only the three RingtoneManager types used here are
     * accepted; any other value throws.
     */
    private String getMediaTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds the share sentence for one item. A non-empty title gets album, artist and year in
     * brackets, in that order, comma separated, skipping empty ones; URL items add their source
     * after a space. For example, title "Song", album "A", no artist and year "1999" give "Song
     * (A, 1999)". Without a title the bare source is used. The result is wrapped in the
     * listening_to string, or is empty when nothing was found.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareUrl = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                            if (hasYear)
                                title += ", " + year;
                        } else if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                        title += year;
                    title += ")";
                }
                if (audioItem.isUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.source;
                }
                shareUrl = title;
            } else {
                String url = audioItem.source;
                if (url != null && url.length() > 0)
                    shareUrl = audioItem.source;
            }
        }
        // The result is the listening_to text. With nothing to share, it is an empty string.
        final String listeningTo = shareUrl.length() > 0
                ? getString(R.string.listening_to, shareUrl) : "";
        return listeningTo;
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes, separate from the activity's
     * own preferences used for scroll and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
     * and the REPEAT_MODE preference. commit writes the preference before returning, and a
     * non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    /**
     * The local list is reshuffled when shuffle is turned on. The service list is shuffled too,
     * unless hasSameItems holds. With no local playlist, it is always shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioItems = audioService != null ? audioService.getPlaylist() : null;
        if (audioItems != null) {
            audioItems.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !audioItems.hasSameItems(playlist) : true))
                audioItems.shuffle();
        }

        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name; getShuffleMode parses it back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    /**
     * The stored PLAYLIST_MODE wins and defaults to SEQUENTIAL. Enum.valueOf never returns null,
     * so the fallbacks below (the playlist, then the service) apply only when getPrefs yields
     * null; a stored name that is not a constant throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode, for REPEAT_MODE, with OFF as default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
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
     * Stores the first completely visible row, or 0 when none is, along with the playlist's player
     * state and current index, in the activity's own preferences. updatePlaylistView reads
     * listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;

        int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstPosition == RecyclerView.NO_POSITION)
            firstPosition = 0;

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Builds the options menu: share becomes an always-shown action or is removed, and the refresh
     * item is kept only when needRefreshAction is set. A spinner requested before the menu existed
     * starts now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.addCommonMenuItems(menuInflater, menu);
    }

    /**
     * Checks the submenu entries that match the current modes. Any shuffle mode other than
     * SEQUENTIAL checks the on entry, and repeat modes other than ONE_TRACK and ALL_TRACKS check
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final MenuItem shuffleItem = shuffleSubMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem repeatItem = repeatSubMenu.findItem(repeatModeId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean actionHandled = false;
        switch (menuItem.getItemId()) {
            // Manual refresh saves the scroll position, then re-expands the playlist from the
            // resource arrays.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getString(R.string.Audio41093_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio41093");
                Analytics.logEvent("Audio", "Refresh", null);
                actionHandled = true;
                break;
            }
            // The share text comes from the service's now-playing text plus the source of a URL
            // item. Without a service track it comes from the local current item, and if both give
            // nothing the generic listening text is used.
            case R.id.share:
                String sentence = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        sentence = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (sentence.length() > 0)
                            sentence += " ";
                        sentence += currentItem.source;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        sentence = buildShareText(playlist.getCurrentItem());
                }
                if (sentence.length() == 0)
                    sentence = getString(R.string.listening_to,
                            NowPlayingFormatter.getTitle(this, selectedIndex));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sentence);
                startActivity(shareIntent);
                actionHandled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionHandled = true;
                break;
            // Repeat entries need a local playlist; without one they fall through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    actionHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionHandled = true;
                }
                break;
            // The shuffle entries apply the mode but leave actionHandled false, so the base class
            // also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                actionHandled = true;
                break;
        }
        return actionHandled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Handles the control bar. Play sends the local current index, or 0 without a playlist.
     * Previous and next go to the service while it plays this playlist; otherwise only the local
     * selection moves and the rows are redrawn.
     */
    @Override
    public void onClick(final View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            case R.id.play:
                // The local playlist is handed to the service first, so the play request applies
                // to this screen's list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getString(R.string.Audio41093_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41093");
                }
                return;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return;
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            // A tap toggles between SEQUENTIAL and SHUFFLE; turning shuffle on reshuffles the
            // lists in setShuffleMode.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            }
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * Expands the refresh item's action view. When the menu has not been built yet, the request is
     * stored in startProgressWhenActionReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else
            startProgressWhenActionReady = true;
    }

    /**
     * Collapses the spinner if it is shown and cancels any stored request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Syncs the control bar with the service, looking up the seek bar each time because onStop
     * clears it. While the service plays this playlist, the bar is enabled and shows duration,
     * position and total time, and user drags seek the service. Otherwise everything shows the
     * idle state and the rows are redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced from the service only when none is cached or it shows the
                // no-track text, so an error message stays visible.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int currentPosition = audioService.getCurrentPosition();
                // -1 from the service means no position yet, shown as 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int trackDuration = audioService.getDuration();
                if (trackDuration != -1) {
                    setTotalTime(TimeFormatter.format(trackDuration));
                } else {
                    setTotalTime("0:00");
                }

                // One second later progressUpdater takes over the position updates while playback
                // continues.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else
                seekBar.setProgress(0);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar _seekBar, int progress,
                                                    boolean fromUser) {
                    // Only user drags seek, so progress set by the updater does not feed back into
                    // the service; a drag while another playlist plays only moves the time label.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar _seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar _seekBar) {
                }
            });

            setPlayButtonState(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            setPlayButtonState(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates position and time once a second. It reschedules itself only while the service plays,
     * so pausing, stopping, an unbound service or a seek bar cleared in onStop ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Asks the playlist manager to load Audio41093_playlist.json, passing maxAgeMillis as the
     * maximum age. The answer arrives as one of the broadcasts registered in onStart, and
     * PLAYLIST_NOT_LOADED makes the receiver expand the playlist instead.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        final Intent loadIntent = new Intent(
                "com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.action.LOAD",
                null, this, Audio41093_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41093_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The intent names only the file; the playlist itself reaches the manager through its static
     * current playlist, set just before the service starts.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41093.PlaylistManager.action.SAVE",
                null, this, Audio41093_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41093_playlist.json");
        Audio41093_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows pause instead of play only when playing and the service holds this screen's playlist;
     * the views are looked up lazily in case onCreate did not find them.
     */
    private void setPlayButtonState(boolean playing) {
        boolean serviceState = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (serviceState)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (serviceState)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE tints the shuffle icon with the primary color; any other mode restores the plain
     * icon in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the primary
     * color, and OFF and any other mode use the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getAttrColor(
                            this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queuing several toasts; empty
     * text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * The time and title views are looked up on first use and cached.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved with the
     * instance state and restored in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * The time is made visible again after stopping, so a blink never leaves it hidden; before
     * currentTimeView has been looked up, nothing is stopped.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the cache service maps the source to a path that exists on disk; false while the
     * service is not connected or for an empty source.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the playback state,
     * off the main thread. The activity field must be set before execute, as it is read without a
     * null check. Each loop checks isCancelled, so cancelling in onStop ends the work after the
     * current item.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio41093 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean viewNeedsRefresh = false;
            // The cache flags are reconciled with the files on disk. Saved items whose file is
            // gone, or with caching off, become unsaved. Downloaded items become saved when the
            // file exists, and READY otherwise.
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cachingActive = CacheSettings.isEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem serviceItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int track = 0; track < count && !isCancelled(); track++) {
                        AudioItem audioItem = activity.playlist.getItem(track);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.source;
                        boolean isCurrent = audioItem.isSameItem(serviceItem);
                        if (activity.audioCacheService.isLoaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.saved) {
                                // For example, a saved item whose cached file was deleted, or any
                                // saved item while caching is off, is marked unsaved and the list
                                // is redrawn.
                                if (!cachingActive || !activity.cachedFileExists(url)) {
                                    activity.audioCacheService.setSaved(url, false);
                                    viewNeedsRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingActive && activity.cachedFileExists(url))
                                    activity.audioCacheService.setSaved(url, true);
                                else
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.READY);
                                viewNeedsRefresh = true;
                            }
                            // itemState comes from the CacheItem fetched at the top of this
                            // iteration. With auto-download on, queued items that can be
                            // downloaded start downloading; rows still marked PLAYING or STREAMING
                            // that are not the service's current track become STOPPED.
                            CacheItem.CacheState itemState = cacheItem.state;
                            if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    activity.audioCacheService.download(audioItem.source);
                            } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                    itemState == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                viewNeedsRefresh = true;
                            }
                        }
                        // Show playing/streaming/paused status for the service's current track.
                        if (sameList && isCurrent) {
                            // The current track's row shows STREAMING or PLAYING while playing and
                            // PAUSED while paused, and is left as it is when stopped.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                viewNeedsRefresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                viewNeedsRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the saved and downloaded flags are
                    // reconciled.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.source;
                        if (activity.audioCacheService.isLoaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.saved) {
                                if (cachingActive && activity.cachedFileExists(url))
                                    continue;
                                activity.audioCacheService.setSaved(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cachingActive && activity.cachedFileExists(url))
                                    activity.audioCacheService.setSaved(url, true);
                                else
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.READY);
                            }
                            viewNeedsRefresh = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return viewNeedsRefresh;
        }

        @Override
        protected void onPostExecute(final Boolean viewNeedsRefresh) {
            // onPostExecute runs on the main thread; a cancelled task or an unchanged cache skips
            // the redraw.
            if (!isCancelled() && viewNeedsRefresh && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
     * Shows the info dialog with only the item's title and description when its asset could not be
     * opened. It runs on the handler and reads and writes the owner's fields directly.
     */
    static final class ShowTrackInfoFallback implements Runnable {
        final Audio41093 owner;
        final AudioItem item;

        ShowTrackInfoFallback(
            Audio41093 owner,
            AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // The order matters. The waiting dialog goes first, then the fields are blanked and
            // any open info view refreshed, then the fields are filled with title and description.
            // applyTrackInfo writes the empty artist, album and year onto the pending item and
            // ends the fetch before dialog 2 is shown.
            owner.removeDialog(3);
            owner.clearTrackInfo();
            owner.refreshTrackInfoViews();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.applyTrackInfo();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
}
