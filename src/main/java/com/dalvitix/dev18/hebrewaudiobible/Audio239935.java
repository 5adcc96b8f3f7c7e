/*
 * Shows one audio playlist with player controls, and drives a bound playback service and a bound
 * download-cache service from it. onCreate builds the playlist from resource arrays; when those
 * arrays call for expansion it instead asks the playlist manager service to load or expand a saved
 * copy, and the result comes back as a local broadcast. onStart binds both services and registers
 * the receivers, and onStop undoes all of it, so service callbacks and broadcasts reach this
 * screen only between those two calls. Playback state flows back from the player service, by
 * broadcast and by a one-second polling runnable, into the seek bar, the times, the title and the
 * play/pause buttons. Row context menus lead to sharing, cache downloads, a track-info dialog fed
 * by background metadata tasks, and a permission chain that ends in setting a tone.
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
import java.lang.ref.WeakReference;

/**
 * Acts as the click listener for its own control buttons and as the adapter's listener for row
 * taps and per-row context menus; the adapter made in refreshPlaylistAdapter receives this
 * activity for both roles.
 */
public class Audio239935 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It stays
     * apart from the values 1 to 3 below, which are reused as runtime-permission request codes.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Context menu group ids. populateContextMenu puts the action in the group id and the row
     * position in the item id, so onContextItemSelected reads both back from one MenuItem. The
     * three tone values also serve as pendingPermissionType and as the request codes seen by
     * onRequestPermissionsResult.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_ENQUEUE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_FROM_WHERE_I_LEFT_OFF = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_REMOVE_DOWNLOAD = 19;

    /**
     * Returned by getActivityType; getEventCategory lowercases it and appends a suffix, giving
     * "audio_event".
     */
    private static final String EVENT_CATEGORY_BASE = "Audio";
    /**
     * Managed dialog ids for showDialog. The GETTING dialog is an indeterminate spinner shown
     * while onPrepareDialog runs a metadata task, and TRACK_INFO shows the collected fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so every instance of this screen shares one state object; checkActivityState
     * consults it with the key "none".
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();
    private static boolean sAutoResume = true;

    /**
     * Background colour for the controls strip, set only when applyColors gets a row colour other
     * than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view is found. It is saved with
     * the instance state and compared with the no_track string to decide whether the title may be
     * replaced.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared only in onDestroy. Binding is asynchronous,
     * so each use checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Holds the return value of bindService, so it can be true before cacheConnection has
     * delivered the service. audioCacheService stays null until then, and callers check that field
     * rather than this flag.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * On connection the cache service is taken from the binder and given its current file, and
     * only then asked to merge the per-screen cache file. A disconnect clears the flag and
     * trackInfoRequest but leaves the service reference set.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio239935.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio239935.this.cacheBound = true;
            Audio239935.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio239935.this.audioCacheService.mergeAndDeleteCache("Audio239935_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio239935.this.cacheBound = false;
            Audio239935.this.trackInfoRequest = null;
        }
    };
    /**
     * Track whose details are being fetched for the info dialog. It is saved as a parcelable under
     * "GettingTrackInfo", and onPrepareDialog reads it to choose the fetch. It is cleared when the
     * result is shown, when the spinner is cancelled, or when the activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * Source string that hasNewHtml rejects: a live stream whose source equals it skips the
     * metadata fetch and shows empty metadata. Volatile, since fetch results may be delivered on
     * other threads; saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task, cancelled and dropped in onStop so that its completion
     * does not touch the views of a stopped screen.
     */
    private CacheSyncTask syncTask;

    /**
     * Content view of the track-info dialog, inflated anew each time that dialog is created.
     * refreshTrackInfoViews fills it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, saved and restored so that a recreated dialog
     * reopens at the same place; new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * True from the moment info is ready until the dialog's OK button or a cancel clears it. It
     * gates refreshTrackInfoViews and, after recreation, can make onCreate reload an expandable
     * playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Text for the info dialog's sections. A null or empty value hides that section's heading,
     * rule and text in refreshTrackInfoViews; all of them are saved with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Metadata task currently running, kept so the spinner's cancel listener and onDestroy can
     * cancel it; cleared when the result is shown.
     */
    TrackInfoTask pendingInfoTask;

    /**
     * Whether the track resource arrays must be expanded by the playlist manager service instead
     * of being built in place. It decides whether onCreate loads, onRestart reloads and onStop
     * saves the playlist, and it is restored from saved state.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first row once both the service and the playlist are ready.
     * playerConnection and refreshPlaylistAdapter consume it and set it back to false.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null before the menu is built and when the item
     * was removed; in both cases showRefreshing only records a pending request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh indicator was asked for before refreshMenuItem existed.
     * onCreateOptionsMenu shows the indicator once the item is available, and the flag is saved
     * across recreation.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * The list the rows show. When the service holds the same list, this field may be replaced by
     * the service's own instance so that row state follows playback; each load or expand broadcast
     * also replaces it with the manager's list.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to NowPlayingFormatter.getTitle to build the fallback share text when no other text
     * is found.
     */
    int currentTrackIndex = -1;
    /**
     * Tone action and row waiting on a permission, -1 when there is none. Both are saved with the
     * instance state, because the write-settings step leaves for a system screen and the activity
     * may be recreated before onActivityResult.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Accent for active controls and tint for inactive indicators; applyToolbarColors replaces
     * both, from the theme or from an override.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceBound follows the connection callbacks. bindRequested is set as soon as bindService
     * is issued, so onStart does not bind twice while a connection is pending. onStop unbinds when
     * either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches for the row context menu. The three tone actions are off, so their items
     * are not added; per-row sharing and the toolbar share action are on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the blinker applies on its next tick; it is flipped after each tick.
     */
    private boolean titleBlinkVisible = false;
    // Toggles the visibility of the current time while playback is paused
    private final BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the stored visibility and then flips it, so consecutive ticks
            // alternate the current-time text between shown and hidden. Nothing happens until the
            // view has been looked up.
            if (Audio239935.this.currentTimeView != null) {
                if (Audio239935.this.titleBlinkVisible)
                    Audio239935.this.currentTimeView.setVisibility(View.VISIBLE);
                else
                    Audio239935.this.currentTimeView.setVisibility(View.INVISIBLE);
                Audio239935.this.titleBlinkVisible = !Audio239935.this.titleBlinkVisible;
            }
        }
    });
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread.
     * Metadata results go through it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 when no display was available.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * playerConnection or refreshPlaylistAdapter first finds both the service and the playlist
     * consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Player service binding. On connection it adopts or hands over the playlist, serves any
     * auto-play request and redraws the controls; on disconnection it only clears serviceBound.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio239935.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio239935.this.serviceBound = true;
            // The controls are drawn first, so they reflect the service before the playlist checks
            // below may replace the list.
            refreshPlayerUi();
            // When the service is paused on this list the blinker is started, the same as on a
            // Paused broadcast.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                if (Audio239935.this.titleBlinker != null)
                    Audio239935.this.titleBlinker.start();
            }
            // Three cases. A service with no list receives this one. A service already on the same
            // list is adopted, so this screen and the service share one instance and the adapter
            // is pointed at it. A service on another list is left alone, so its playback
            // continues.
            if (Audio239935.this.playlist != null && Audio239935.this.audioService != null) {
                Playlist serviceList = Audio239935.this.audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    Audio239935.this.audioService.setPlaylist(Audio239935.this.playlist);
                    Audio239935.this.audioService.startPosition = 0;
                    Audio239935.this.audioService.setResumePlayback(false);
                } else if (Audio239935.this.playlist.isSamePlaylist(serviceList)) {
                    Audio239935.this.playlist = serviceList;
                    Audio239935.this.audioService.startPosition = 0;
                    Audio239935.this.audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)Audio239935.this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // An explicit track wins over autoPlayPending. It starts only when the service is
                // stopped, or paused on some other list. Either way the request is then cleared,
                // so a later reconnection does not replay it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (Audio239935.this.autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are drawn from the stored modes each time the service connects.
            Audio239935.this.updateShuffleIcon(getShuffleMode());
            Audio239935.this.updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio239935.this.serviceBound = false;
        }
    };

    /**
     * Polls the service once a second while it plays. It reposts itself only while isPlaying is
     * true, so it stops on its own at pause or stop; refreshPlayerUi, which the Playing broadcast
     * also reaches, starts it again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            } else {
                if (seekBar == null) {
                    return;
                } else {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Names of activity classes, read from a string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout() {setContentView(R.layout.audio_main);}

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239935_activity_title);
    }

    @Override
    protected final boolean checkActivityState() {
        return activityState.check(this, "none");
    }

    /**
     * An override of -1 means theme colours: the accent becomes the toolbar theme's active colour,
     * or keeps its previous value when the theme attribute is unset. The tint is then derived from
     * that accent as the theme's inactive colour. The accent goes to play, pause, prev, next, the
     * title and both times; the tint goes to the shuffle and repeat indicators, which
     * updateShuffleIcon and updateRepeatIcon later switch to the accent when their mode is active.
     */
    private void applyToolbarColors(final int overrideColor) {
        if (overrideColor == -1) {
            int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                accentColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, themeResId));
        } else {
            accentColor = overrideColor;
        }

        // The tint starts as the accent and only differs when a toolbar theme is set.
        tintColor = accentColor;
        int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, themeResId), accentColor);

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(accentColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(accentColor);

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(accentColor);
    }

    @Override
    protected final void applyColors(int overrideRowColor, int overrideAccentColor) {
        // A row colour of -1 leaves the controls background unchanged; the accent argument goes
        // straight to applyToolbarColors.
        if (overrideRowColor != -1) {
            toolbarColor = overrideRowColor;
            LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsContainer != null)
                controlsContainer.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(overrideAccentColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the views, restores saved state, then gets the playlist either in place or from
        // the manager service. Services are bound later, in onStart, so nothing here may rely on
        // audioService.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239935_activity_title);

        // The controls layout is inflated into its stub before the button lookups below, so that
        // its buttons can be found. NO_ID keeps the inflated root's own id instead of giving it
        // the stub's id; a null result hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null)
                stub.setVisibility(View.GONE);
        }

        // Each control is looked up and null-checked, so a layout that lacks one still works.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.stop);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Vertical list. savePlaylistPosition and refreshPlaylistAdapter use this manager to save
        // and restore the first fully visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean loadingPlaylist = false;

        // Keys mirror onSaveInstanceState. loadingPlaylist becomes true when the info dialog was
        // showing or a fetch was pending; for an expandable list that later selects a max age of 0
        // for the load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            loadingPlaylist = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                loadingPlaylist = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once instead of waiting for the service.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Restores the permission flow, so onActivityResult or onRequestPermissionsResult can
            // still finish the tone action after recreation.
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        // Only the auto-play index is used from the launching intent.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager service is not busy, an expandable list is loaded from the saved JSON.
        // Its max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 while info was being shown or
        // fetched. Any other list is built right here from the resource arrays.
        if (!Audio239935_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio239935_track_types, R.array.Audio239935_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !loadingPlaylist)
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            } else {
                // In-place list. Tracks come from four parallel resource arrays, and the id string
                // matches the one expandPlaylist uses. Modes come from the stored preferences, so
                // the new instance keeps the user's shuffle and repeat choice.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio239935/playlist_351664_214224_239935";
                expander = expander.addTracks(
                        this, R.array.Audio239935_track_files, R.array.Audio239935_track_titles,
                        R.array.Audio239935_track_descriptions, R.array.Audio239935_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                // The adapter is created here because no broadcast will follow for an in-place
                // list.
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading or expanding, so its broadcast will deliver the list.
            // The flags are recomputed only on a fresh start, since restored state already holds
            // them; the refresh indicator is shown while an expand is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio239935_track_types, R.array.Audio239935_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio239935_PlaylistManager.isExpanding(this))
                showRefreshing();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);

        // getDefaultDisplay may return null, which leaves rotation at -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Theme colours at startup; applyColors may override them later.
        applyToolbarColors(-1);
    }

    /**
     * Lowercases the base and appends "_event", so "Audio" gives "audio_event".
     */
    private static String getEventCategory() {
        return EVENT_CATEGORY_BASE.toLowerCase() + "_event";
    }

    /**
     * Stores three values in the activity's private preferences: the first completely visible row
     * (0 when no row is fully visible), the playlist's player-state name and its current index.
     * commit writes synchronously, so the values are on disk before the activity can be stopped.
     * refreshPlaylistAdapter reads "listIndex" back.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (Audio239935.this.playlist != null) {
                        editor.putString("playerState", Audio239935.this.playlist.playerState.name());
                        editor.putInt("currentTrack", Audio239935.this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        // Binds the player service once, registers the receivers, starts and binds the cache
        // service, and registers its receiver. Each step is guarded, so a repeated onStart without
        // an onStop in between does not register twice.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // START action with player type 0. BIND_AUTO_CREATE creates the service if needed, and
            // the result arrives in playerConnection.
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null,
                    Audio239935.this, AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts are local only. The filter covers state, now-playing text, position,
        // track change and error; AudioServiceReceiver dispatches on them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Manager results for load, not-loaded, save, expand and error; PlaylistManagerReceiver
        // acts on all of them except the save result.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound takes bindService's return value, so it stays false when binding could
            // not start, and the next onStart tries again.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Any cache status, download, deletion or load broadcast redraws every row.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // audioService is cleared only in onDestroy, so after a restart this draws from the
        // reference kept across onStop until the new connection arrives.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from the stopped state, an expandable list is refreshed according to the
        // manager's stored status. EXPANDED triggers a new expansion, and SAVED triggers a load
        // with a 24-hour (86,400,000 ms) max age; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio239935_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        // The list position is saved on every pause, not only when the activity stops.
        savePlaylistPosition();
        // Reset here; onRetainCustomNonConfigurationInstance sets it again during a configuration
        // change.
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onStop() {
        // Tears down what onStart set up. An expandable list is saved first unless the manager is
        // busy. Then the sync task is cancelled, both services are unbound and the receivers are
        // unregistered.
        super.onStop();
        if (playlistExpandable && !Audio239935_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // bindRequested also covers a bind still waiting for its callback: the connection is
        // registered as soon as bindService is called, so it must be unbound here too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropped, so the next refreshPlayerUi and setTrackTitle look the views up again.
        titleView = null;
        seekBar = null;
        hideRefreshing();
    }

    @Override
    protected void onDestroy() {
        // Cancels an outstanding metadata task and forgets its item, drops the service reference
        // and stops the blinker, all before the base class finishes destruction.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected final String getActivityType() {
        return EVENT_CATEGORY_BASE;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The written keys mirror those read in onCreate. The info scroll offset is taken from the
        // live dialog only while it is showing; otherwise no offset is written and onCreate falls
        // back to 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingPermissionType);
        outState.putInt("PendingPermissionTrack", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager service to read the saved JSON file with the given max age. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager.action.LOAD",
                null, this, Audio239935_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239935_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The list is published to the manager's static slot before startService, so it is in place
     * when the service handles SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager.action.SAVE",
                null, this, Audio239935_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239935_playlist.json");
        Audio239935_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes a playlist that carries only the id, the load mode and the current modes, then
     * passes the four resource array ids so the manager can fill it, and asks it to save the
     * result. The refresh indicator stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist() {
        // Built on the application context rather than on the activity.
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio239935_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio239935/playlist_351664_214224_239935";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio239935_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239935_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239935_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239935_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239935_track_types);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239935_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved row. When the service is bound, it also serves a pending auto-play request.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239935);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Returns early when neither auto-play request is set, which leaves both flags untouched.
        if (playlist != null && audioService != null) {
            boolean serviceHasSamePlaylist = false;
            if (autoPlayTrack >= 0) {
                serviceHasSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            } else if (!autoPlayPending)
                return;

            if (autoPlayTrack >= 0) {
                // Playback starts only if the service is stopped, or is paused on a different
                // list. A track the user paused in this same list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused()
                        && !serviceHasSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // The same stopped-or-foreign rule as for an explicit track, applied to the first
                // row.
                serviceHasSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !serviceHasSamePlaylist)) {
                    playTrack(0);
                }
            }

            // Cleared whichever branch ran, so auto-play fires at most once per request.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventCategory();
        getString(R.string.Audio239935_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239935");
    }

    /**
     * Moves the playlist cursor, then looks the item up through the adapter, so the index must be
     * valid there too. The whole list goes to the service with start position 0 and no resume, and
     * a PLAY intent carries the index. Nothing starts while audioService is null, and titleView is
     * dropped so the next title update looks it up again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio239935.this, audioService.getClass());
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                titleView = null;
                // When the connection was lost, the play intent is also used to bind again;
                // otherwise the controls are redrawn at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getPreferences7() {
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins, and OFF is used when none is stored. The playlist and the service are
     * consulted only when no preferences object is available. valueOf accepts only exact constant
     * names.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPreferences7();
        Playlist.RepeatMode repeatMode = prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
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
     * Applies the mode to the service and to the local list, redraws the icon and stores the mode,
     * so getRepeatMode returns it from then on. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPreferences7();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPreferences7();
        Playlist.ShuffleMode shuffleMode = prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Switching to SHUFFLE reshuffles the local list. The service's list gets the mode too, but it
     * is shuffled only when there is no local list or hasSameItems is false for it, so a list
     * matching the one just shuffled is not shuffled a second time. The mode is then drawn and
     * stored.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist playlistCopy = audioService != null ? audioService.getPlaylist() : null;

        if (playlistCopy != null) {
            playlistCopy.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !playlistCopy.hasSameItems(playlist) : true)
                    playlistCopy.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPreferences7();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar when enabled. The refresh item is kept only for
        // expandable lists, and a refresh requested before the menu existed is shown now. The
        // common items come from the base class.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                showRefreshing();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.addCommonMenuItems(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entry matching each stored mode is checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem child = submenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (child != null)
                    child.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeID = R.id.repeat_mode_all;
                        break;
                }
                MenuItem child = submenu.findItem(repeatModeID);
                if (child != null)
                    child.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // changed marks the item as handled. The shuffle entries leave it false, so the base class
        // also sees them, and the repeat entries count as handled only when a playlist exists.
        boolean changed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                changed = true;
                break;
            case R.id.refresh:
                // The position is saved before expanding, so refreshPlaylistAdapter can scroll
                // back to it when the new list arrives.
                savePlaylistPosition();
                expandPlaylist();

                getEventCategory();
                getString(R.string.Audio239935_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239935");
                Analytics.logEvent("Audio", "Refresh", null);
                changed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    changed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    changed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    changed = true;
                }
                break;
            case R.id.stop:
                // The stop action goes to the service by intent; the item counts as handled even
                // without a service.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio239935.this, audioService.getClass()));
                changed = true;
                break;
            case R.id.share: {
                // Share text comes from the service's now-playing text when the service has a
                // track, so "Song" becomes listening_to with "Song"; the no_track text counts as
                // empty. A URL item appends a space and its source.
                String on = "";
                if (audioService != null && audioService.hasTrack()) {
                    on = audioService.getNowPlayingText();
                    if (on == null || on.length() == 0
                            || on.equals(getString(R.string.no_track)))
                        on = "";
                    else
                        on = getString(R.string.listening_to, on);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isUrl()) {
                            if (on.length() > 0)
                                on = on + " ";
                            on = on + currentItem.source;
                        }
                    }
                } else {
                    // Without a service track, the playlist's current row is described through
                    // describeTrack, which already wraps the text in listening_to.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        on = describeTrack(playlist.getCurrentItem());
                    }
                }

                // Last resort: the formatter's title for currentTrackIndex.
                if (on.length() == 0)
                    on = getString(R.string.listening_to,
                            NowPlayingFormatter.getTitle(this, currentTrackIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, on);
                startActivity(intent);

                changed = true;
                break;
            }
        }
        return changed || super.onOptionsItemSelected(item);
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Only a valid row gets a menu, and each item carries the row position as its id. A
        // track-info entry is added when the item exists, tone and share entries according to the
        // flags, and download entries for downloadable, non-live items according to their cache
        // state.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        CONTEXT_MENU_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a phone; hasTelephony rejects devices that report no
            // phone type.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(
                        CONTEXT_MENU_SET_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(CONTEXT_MENU_SHARE, position, 0,
                        R.string.audio_context_menu_share);

            // Remote files are downloaded to the audio cache (then played, or only downloaded),
            // cancelled while queued or downloading and deleted from it once there.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without the cache service, CacheItem.empty() is used, and its saved flag and
                // state pick the entries.
                CacheItem cacheItem = audioCacheService != null
                        ? audioCacheService.getItem(item.source) : CacheItem.empty();
                // A saved copy offers deletion, a queued or running download offers cancellation,
                // and any other state offers both download-and-play and plain download.
                if (cacheItem.saved)
                    menu.add(CONTEXT_MENU_REMOVE_DOWNLOAD, position, 0,
                            R.string.audio_context_menu_delete_download);
                else if (cacheItem.state == CacheItem.CacheState.QUEUED
                        || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                    menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0,
                            R.string.audio_context_menu_cancel_download);
                else {
                    menu.add(CONTEXT_MENU_ENQUEUE, position, 0,
                            R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_DOWNLOAD, position, 0,
                            R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An id of -1 is not a row position, so such items go to the base class. The group id
        // picks the action, and changed marks it handled even when a disabled feature makes it do
        // nothing.
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        boolean changed = false;
        Intent intent;

        switch (menuItem.getGroupId()) {
            // Tone actions run a chain. Without write-settings access, the system screen opens
            // first and onActivityResult continues with the storage permission; with access, the
            // storage permission is checked or requested here. setAsRingtone runs once both are
            // granted.
            case CONTEXT_MENU_SET_RINGTONE:
                changed = true;
                if (!ringtoneEnabled)
                    break;

                if (canWriteSettings()) {
                    requestWriteStoragePermission(CONTEXT_MENU_SET_RINGTONE, position);
                } else {
                    requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, position);
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                changed = true;
                if (!notificationEnabled)
                    break;

                if (canWriteSettings()) {
                    requestWriteStoragePermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
                } else {
                    requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                changed = true;
                if (!alarmEnabled)
                    break;

                if (canWriteSettings()) {
                    requestWriteStoragePermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
                } else {
                    requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
                }

                break;
            case CONTEXT_MENU_SHARE:
                changed = true;
                if (!shareEnabled)
                    break;

                // Describes just this row. An empty description falls back to the
                // NowPlayingFormatter title, and a missing item or list shows a toast instead of
                // sharing.
                if (playlist != null) {
                    String on = "";
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        on = describeTrack(item);
                        if (on.length() == 0)
                            on = getString(R.string.listening_to,
                                    NowPlayingFormatter.getTitle(this, currentTrackIndex));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, on);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    intent = null;
                }

                if (intent != null)
                    startActivity(intent);
                break;
            // Downloads the track and plays it afterwards. A PLAY intent for AudioService is
            // prepared with the row index, list id, manager prefix, title and a PendingIntent that
            // reloads the saved list. That intent is then wrapped in a PendingIntent the cache
            // service can fire later.
            case CONTEXT_MENU_ENQUEUE: {
                changed = true;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent distinct. Intents that
                        // differ only in their extras would otherwise match an existing
                        // PendingIntent and reuse it.
                        int requestCode = RequestCodes.next();
                        // Immutable, as Android 12 and later require a mutability flag.
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                        Playlist curList = playlist;
                        String playTitle = item.title;
                        Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                                null, Audio239935.this, AudioService.class);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                        if (curList != null)
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", curList.id);

                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio239935_PlaylistManager.getActionPrefix());
                        if (playTitle != null && !playTitle.isEmpty())
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", playTitle);

                        Intent loadIntent = Audio239935_PlaylistManager.createLoadIntent(
                                this, "Audio239935_playlist.json");
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, flags));
                        PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, requestCode, playIntent, flags);
                        // Goes through the bound service when one is available. Otherwise a
                        // DOWNLOAD intent carries the URI, the auto-play flag and the
                        // PendingIntent.
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.source, false,
                                        true, autoPlayIntent);
                            } else {
                                intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(intent);
                            }

                            getEventCategory();
                            getString(R.string.Audio239935_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239935");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download without playback, again by direct call or by an intent with AUTOPLAY false.
            case CONTEXT_MENU_DOWNLOAD:
                changed = true;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.source);
                        } else {
                            intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                changed = true;
                // Cancelling needs the bound service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.source);
                    }
                }
                break;
            }
            case CONTEXT_MENU_REMOVE_DOWNLOAD:
                changed = true;
                // Deletes the cached copy, by direct call or by a DELETE intent.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(item.source);
                        } else {
                            intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_PLAY: {
                changed = true;
                playTrack(position);

                getEventCategory();
                getString(R.string.Audio239935_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239935");
                break;
            }
            case CONTEXT_MENU_PLAY_FROM_WHERE_I_LEFT_OFF: {
                changed = true;
                playTrack(position);

                getEventCategory();
                getString(R.string.Audio239935_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239935");
                break;
            }
            case CONTEXT_MENU_PAUSE:
                changed = true;
                // Pause and stop act only when the service holds this list and the row is its
                // current track; otherwise the item is consumed without effect.
                if (audioService != null && playlist != null) {
                    boolean autoPause = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (autoPause) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, Audio239935.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP:
                changed = true;
                if (audioService != null && playlist != null) {
                    boolean autoStop = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (autoStop) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, Audio239935.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_RESET: {
                changed = true;
                // For the playing row, the service seeks to 0 and the cached position is zeroed.
                // For any other row only the cached position is zeroed, which needs the cache
                // service. Rows are redrawn when something was reset.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    boolean autoReset = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (autoReset) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);

                        reset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case CONTEXT_MENU_TRACK_INFO:
                changed = true;
                // Records the row and opens the spinner; onPrepareDialog starts the actual fetch
                // for pendingItem.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
        }

        return changed || super.onContextItemSelected(menuItem);
    }

    private void requestWriteStoragePermission(int type, int position) {
        // The pending action is stored first, so a later callback knows what to finish. Without
        // the permission, a rationale dialog is shown when the platform asks for one; otherwise
        // the permission is requested directly with the action as request code. With the
        // permission, the tone is applied now and the pending state cleared.
        pendingPermissionType = type;
        pendingTrackIndex = position;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean showPermissionRationale = ActivityCompat.
                    shouldShowRequestPermissionRationale(
                            this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (showPermissionRationale) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored action, matched again in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(
                                                Audio239935.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing abandons the pending action.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case CONTEXT_MENU_SET_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Request codes are the tone actions, and the row comes from pendingTrackIndex, restored
        // from saved state if needed. The pending state is cleared afterwards whatever the
        // outcome, including for codes handed to the base class.
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); before that there is no runtime check,
        // so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettingsPermission(int type, int position) {
        // Opens the system page for this package's write-settings right. When the user returns,
        // onActivityResult under WRITE_SETTINGS_REQUEST checks canWriteSettings again and moves on
        // to the storage permission.
        pendingPermissionType = type;
        pendingTrackIndex = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.dalvitix.dev18.hebrewaudiobible"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private String getRingtoneTypeName(int type) {
        // Readable name of the three tone types for toasts; any other type throws.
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

    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        // The pending fetch is cleared at once. The rest is posted to handler, so dialogs and
        // fields are touched on the main thread whichever thread delivers the result; the posted
        // code removes the spinner, fills the fields and shows the info dialog.
        pendingInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio239935.this.removeDialog(Audio239935.DIALOG_GETTING_TRACK_INFO);
                    // No metadata, or the shared empty instance, shows just the item title.
                    // Otherwise a song title goes under the item title after a blank line, so
                    // "Radio" and "Tune" give "Radio", an empty line, then "Tune". The stream
                    // section lists status, current and unique listeners, peak, maximum and
                    // bitrate on separate lines.
                    if (info == null || info == StreamMetadata.empty()) {
                        Audio239935.this.trackInfoTitle = item.title;
                        Audio239935.this.trackInfoShoutcast = "";
                    } else {
                        final String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Audio239935.this.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            Audio239935.this.trackInfoTitle = item.title;
                        }

                        // A streamStatus of 0 reads as offline; any other value reads as online.
                        Audio239935.this.trackInfoShoutcast =
                                Audio239935.this.getString(info.streamStatus != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        newLine +
                                        Audio239935.this.getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) +
                                        newLine +
                                        Audio239935.this.getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) +
                                        newLine +
                                        Audio239935.this.getString(R.string.metadata_max_listeners,
                                                info.maxListeners) +
                                        newLine +
                                        Audio239935.this.getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    }

                    // Stream info carries no tags, so artist, album and year are blanked and the
                    // description comes from the item.
                    Audio239935.this.trackInfoArtist = "";
                    Audio239935.this.trackInfoAlbum = "";
                    Audio239935.this.trackInfoYear = "";
                    Audio239935.this.trackInfoDescription = item.description;
                    Audio239935.this.trackInfoScrollY = 0;
                    Audio239935.this.showingTrackInfo = true;
                    Audio239935.this.showDialog(DIALOG_TRACK_INFO);
                    // Logs whether hasNewHtml accepts the item's source.
                    boolean fileIsNew = Audio239935.this.hasNewHtml(item.source);
                    if (fileIsNew)
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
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
        pendingInfoTask = null;
        pendingItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; the
     * dialog is refreshed this way each time it is prepared.
     */
    void refreshTrackInfoViews() {
        // Each optional section (artist, album, year, stream and description) shows its heading,
        // rule and text only when its field is non-empty, and hides all three otherwise. A missing
        // title shows track_has_no_title.
        if (!showingTrackInfo || trackInfoView == null)
            return;

        TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (text != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                text.setText(trackInfoTitle);
            } else {
                text.setText(getString(R.string.track_has_no_title));
            }
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View horizontalLine = trackInfoView.findViewById(R.id.artist_line);
        text = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (horizontalLine != null)
                horizontalLine.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(trackInfoArtist);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (horizontalLine != null)
                horizontalLine.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        horizontalLine = trackInfoView.findViewById(R.id.album_line);
        text = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (horizontalLine != null)
                horizontalLine.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(trackInfoAlbum);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (horizontalLine != null)
                horizontalLine.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        horizontalLine = trackInfoView.findViewById(R.id.year_line);
        text = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (horizontalLine != null)
                horizontalLine.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(trackInfoYear);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (horizontalLine != null)
                horizontalLine.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (horizontalLine != null)
                horizontalLine.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(trackInfoShoutcast);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (horizontalLine != null)
                horizontalLine.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        horizontalLine = trackInfoView.findViewById(R.id.description_line);
        text = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (horizontalLine != null)
                horizontalLine.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(trackInfoDescription);
                text.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after the new text is laid out, when the saved
                // offset can be reached.
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio239935.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (horizontalLine != null)
                horizontalLine.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }
    }

    private boolean hasNewHtml(String sevenDotHtml) {
        // True for a non-null source that is not equal to lastBadHtml; while lastBadHtml is null,
        // every non-null source passes.
        return sevenDotHtml != null && !sevenDotHtml.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the activity creates each id once and reuses it until removeDialog.
        // That is why the spinner is removed after use, so the next fetch gets a fresh one.
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner stops the running task and forgets the item. With no task
                // running, the cancel only closes the dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio239935.this.pendingInfoTask != null) {
                            Audio239935.this.pendingInfoTask.cancel(true);
                            Audio239935.this.pendingInfoTask = null;
                            Audio239935.this.pendingItem = null;
                            Audio239935.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // A new content view replaces trackInfoView each time this dialog is built; both
                // buttons end the showing state.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Audio239935.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio239935.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so each info request starts its fetch here. A live stream with
        // a new source uses MetadataFetchTask, and any other live stream shows empty metadata at
        // once. Assets are read through a file descriptor, other sources go to FileInfoTask, and a
        // missing item posts an error runnable.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            refreshTrackInfoViews();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    boolean fileIsNew = hasNewHtml(item.source);
                    if (fileIsNew) {
                        pendingItem = item;
                        MetadataFetchTask.ResultListener listener = new Audio239935_TrackInfoResultListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        pendingInfoTask = task;
                        task.execute(new String[]{item.source});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // File-based tracks report through TrackInfoCallback, which fills the fields
                    // and shows the info dialog itself.
                    pendingItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingInfoTask = task;
                        try {
                            // Asset paths are relative to the playlist folder when one is set, so
                            // folder "audio" and source "a.mp3" open "audio/a.mp3".
                            String path = item.source;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // An unreadable asset posts a fallback runnable for the item in place
                            // of tag data.
                            e.printStackTrace();
                            if (handler != null)
                                handler.post(new Audio239935_TrackInfoFallbackRunnable(this, item));
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        pendingInfoTask = task;
                        task.execute(new String[]{item.source});
                    }
                }
            } else {
                // With no pending item, the error runnable is posted and the failure is logged.
                if (handler != null)
                    handler.post(new Audio239935_UnableToGetTrackInfoRunnable(this));

                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen, a granted right continues with the storage step for the
        // saved action and row; a refused right drops them.
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestWriteStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A device with no TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE
        // counts as none.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks, in order, mounted external storage, a playlist, a valid row, a non-live item
        // and, for ringtones, telephony; each failure shows a toast. Otherwise SetRingtoneService
        // receives the item, the playlist folder and the tone type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio239935.this,
                                SetRingtoneService.class);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Example: title "T", album "A", year "Y" and no artist give "T (A, Y)", then " u" when the
     * item has URI u. Without a title only the URI is used. A non-empty result is wrapped in
     * listening_to; an empty one stays empty.
     */
    private String describeTrack(AudioItem item) {
        String on = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String subTitle = item.album;
                String artist = item.artist;
                String year = item.year;
                final String LEFT_PAREN = " (";
                final String RIGHT_PAREN = ")";
                final String SEPARATOR = ", ";
                boolean hasAlbum = subTitle != null && subTitle.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With all three parts present the order is album, artist, year, giving "T (A, R,
                // Y)" for artist R; artist and year alone give "T (R, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += LEFT_PAREN;
                    if (hasAlbum) {
                        title += subTitle;
                        if (hasArtist) {
                            title += SEPARATOR + artist;
                        }
                        if (hasYear) {
                            title += SEPARATOR + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += SEPARATOR + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += RIGHT_PAREN;
                }

                // URL items add their source after a space, the same way as the share text in
                // onOptionsItemSelected.
                if (item.isUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.source;
                }
                on = title;
            } else {
                if (item.source != null && item.source.length() > 0)
                    on = item.source;
            }
        }

        return on.length() > 0 ? getString(R.string.listening_to, on) : "";
    }

    @Override
    public void onClick(View v) {
        // Play hands the list to the service and starts at the list's current index, or at 0
        // without a list. Prev and next ask the service to move when it holds this list; otherwise
        // they only move the local cursor and redraw the rows, without playing. The indicators
        // toggle shuffle and cycle repeat.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio239935.this, audioService.getClass());
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventCategory();
                    getString(R.string.Audio239935_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239935");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio239935.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio239935.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist also guarantees here that audioService is not null.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Audio239935.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Audio239935.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle flips between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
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
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void showRefreshing() {
        // Expands the refresh action view when the menu exists; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
            return;
        }
        startProgressPending = true;
    }

    private void hideRefreshing() {
        // Collapses the action view if there is one, and clears the pending request in every case.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. The single toast is created lazily with empty text
        // and then reused.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // Looks its view up on first use and caches it; a missing view makes the call do nothing.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTrackTitle(String title) {
        // statusText is set before the view check, so the title survives in saved state even when
        // no view exists yet.
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void resetTitleBlink() {
        // Stops the blinker and forces the time visible, so a stop in mid-blink does not leave it
        // hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingPlaylist() {
        // True when the service holds the same list as this screen, whatever its playback state.
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean isCachedFile(Audio239935 activity, String path) {
        // True when the cache service maps the URI to a path where a file exists; false without
        // the service or without a URI.
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getPath(path)).exists();
    }

    // Hands the given playlist to the service, keeping the current track position when it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list is not the very playlist held in the field but is the same list,
        // the new instance inherits the playing position. The service's index is used if it still
        // points at its current item; otherwise that item is looked up in the new list, first as
        // an item and then by source. Example: the service list's index is 3, but its current item
        // X is not at 3; X is found at 5 in the new list, so the new list's cursor becomes 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A different list is left untouched, and the new list is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                // The player state is copied for any service list, so rows show the live state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Also reached when the service has no list yet; the new list is then handed over as
            // it is.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void refreshPlayerUi() {
        // When the service holds this list, this enables seeking, sets the range to the duration,
        // fills the title and times, starts polling if playing, and lets user drags seek.
        // Otherwise it resets the bar, the times and the title to their empty state and redraws
        // the rows.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when no title view is cached, no title is
                    // stored, or the stored title is no_track.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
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
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second poll.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromTouch) {
                        // Only user drags seek, and only while the service holds this list;
                        // programmatic progress updates are ignored.
                        if (!fromTouch || audioService == null)
                            return;

                        if (isPlayingPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or with the service on a foreign list, the bar cannot seek and
                // shows zero.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Shows exactly one of play and pause; "playing" counts only while the service holds this
        // list.
        playing = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SEQUENTIAL uses the shuffle drawable with the tint; SHUFFLE keeps the current
            // drawable and uses the accent.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            // ONE_TRACK has its own drawable. Both repeating modes end with the accent, and OFF
            // uses the tint.
            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Listens for the tone service's RINGTONE_SET and ERROR results while the screen is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Every cache broadcast redraws all rows, since each row shows its track's cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView != null && recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about a list other than this screen's are ignored. State changes update
            // the buttons, title, progress and blinker, then redraw the rows; position, text and
            // error broadcasts update the bar and the title.
            if (!isPlayingPlaylist())
                return;

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                final String stateExtra = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    case Preparing:
                        // Preparing: shows the service's text and the pause button, clears the
                        // blink and zeroes the bar and time.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    case Paused:
                        // Paused: the current time blinks until resetTitleBlink stops it.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;

                    case Stopped:
                        // Stopped: the bar is looked up again when null. A real title is blanked,
                        // while no_track is kept as it is.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. When the service is stopped and a real title is
                // showing, the text is blanked to match the Stopped handling.
                String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            // Loaded and expanded lists come from the manager's static slot. Both take the stored
            // modes, sync with the service, rebind the adapter and redraw the icons. A loaded list
            // is saved back, and an expand result hides the refresh indicator.
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the previous one; a service with no list counts as the same.
                boolean adapterHasSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist manllst = Audio239935_PlaylistManager.getCurrentPlaylist();
                if (manllst != null) {
                    playlist = manllst;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (adapterHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean adapterHasSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist manllst = Audio239935_PlaylistManager.getCurrentPlaylist();
                if (manllst != null) {
                    playlist = manllst;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // As for a loaded list, the service gets the new instance only if it had no
                    // list or the same one.
                    if (adapterHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshing();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239935.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                // Load and save errors change nothing; an expand error only hides the refresh
                // indicator.
                if (status != null) {
                    PlaylistStatus manllst = PlaylistStatus.valueOf(status);
                    switch (manllst) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with playback, in the background, and
     * redraws the rows when anything changed. owner must be set before execute; cancellation stops
     * the loop and suppresses the redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio239935 owner;

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheFileExists;
                // With caching disabled, every cached file counts as missing. Saved entries then
                // lose their saved mark, and downloaded ones are reset to READY.
                final boolean caching = CacheSettings.isEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a bound service the current track is known. It is taken from the service
                // only when the service holds this list; otherwise an empty item is compared.
                if (owner.audioService != null) {
                    boolean serviceHasSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    final AudioItem serviceCurrentItem = serviceHasSamePlaylist
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled())
                            break;
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;

                        final String uri = item.source;
                        final boolean sameAsCurrentItem = item.isSameItem(serviceCurrentItem);
                        // Only rows that the cache service has records for are reconciled. A saved
                        // record whose file is gone loses its saved mark; a DOWNLOADED record
                        // becomes saved when its file exists and READY when it does not.
                        if (owner.audioCacheService.isLoaded(uri)) {
                            CacheItem info = owner.audioCacheService.getItem(uri);
                            if (info.saved) {
                                cacheFileExists = caching && isCachedFile(owner, uri);
                                if (!cacheFileExists) {
                                    owner.audioCacheService.setSaved(uri, false);
                                    changed = true;
                                }
                            } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                cacheFileExists = caching && isCachedFile(owner, uri);
                                if (cacheFileExists)
                                    owner.audioCacheService.setSaved(uri, true);
                                else
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                changed = true;
                            }

                            CacheItem.CacheState state = info.state;
                            // A QUEUED record of a cacheable, non-live track is downloaded when
                            // CacheSettings.isAutoDownloadEnabled() is set. A record still marked PLAYING
                            // or STREAMING that is not the service's current track is set to
                            // STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                // Only downloadable, non-live tracks are auto-downloaded.
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    owner.audioCacheService.download(item.source);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!serviceHasSamePlaylist || !sameAsCurrentItem)) {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current row is then marked STREAMING or PLAYING while
                        // playing and PAUSED while paused; any other state leaves it as set above.
                        if (serviceHasSamePlaylist && sameAsCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming())
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the saved and downloaded checks run, and a
                    // saved record whose file is present is skipped.
                    final int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String uri = item.source;
                        if (owner.audioCacheService.isLoaded(uri)) {
                            final CacheItem info = owner.audioCacheService.getItem(uri);
                            if (info.saved) {
                                cacheFileExists = caching && isCachedFile(owner, uri);
                                if (cacheFileExists)
                                    continue;
                                owner.audioCacheService.setSaved(uri, false);
                                changed = true;
                            } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                cacheFileExists = caching && isCachedFile(owner, uri);
                                if (cacheFileExists)
                                    owner.audioCacheService.setSaved(uri, true);
                                else
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            // Boxed for the untyped AsyncTask; onPostExecute unboxes it.
            return new Boolean(changed);
        }
    }

    /**
     * Holds the activity and the item weakly, so a pending tag read does not keep a closed screen
     * alive; if either is gone, the result is dropped.
     */
    private final class TrackInfoCallback implements MetadataCallback {
        WeakReference<Audio239935> activity;
        WeakReference<AudioItem> item;

        TrackInfoCallback(Audio239935 activity, AudioItem item) {
            this.activity = new WeakReference<Audio239935>(activity);
            this.item = new WeakReference<AudioItem>(item);
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata metadata) {
            // The tags give title, artist, album and year; they carry no description.
            String title = metadata != null ? metadata.title : null;
            String artist = metadata != null ? metadata.artist : null;
            String album = metadata != null ? metadata.album : null;
            String year = metadata != null ? metadata.year : null;
            String description = null;
            Audio239935 a = activity != null ? activity.get() : null;
            AudioItem ae = item != null ? item.get() : null;
            if (a == null || ae == null)
                return;

            // A tag title overrides the item title. Missing artist, album and year become empty
            // strings so their sections hide, and the stream section is blanked.
            if (title != null && title.length() > 0) {
                a.trackInfoTitle = title;
            } else {
                a.trackInfoTitle = ae.title;
            }

            if (year == null)
                year = "";
            if (artist == null)
                artist = "";
            if (album == null)
                album = "";

            a.trackInfoYear = year;
            a.trackInfoArtist = artist;
            a.trackInfoAlbum = album;
            a.trackInfoShoutcast = "";

            if (description != null && description.length() > 0) {
                a.trackInfoDescription = description;
            } else {
                a.trackInfoDescription = ae.description;
            }

            a.trackInfoScrollY = 0;
            a.showingTrackInfo = true;
            // applyTrackInfo copies the tags onto the pending item and ends the fetch before the
            // spinner is replaced by the info dialog.
            a.applyTrackInfo();
            a.removeDialog(DIALOG_GETTING_TRACK_INFO);
            a.showDialog(DIALOG_TRACK_INFO);
        }
    }
}
