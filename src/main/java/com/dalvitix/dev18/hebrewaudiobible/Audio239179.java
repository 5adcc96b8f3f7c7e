/*
 * Runs an audio player screen: it lists a playlist's tracks, sends play, pause, stop and skip
 * commands to a bound playback service as start-service intents, and mirrors that service's state
 * in a seek bar, title, time labels and play/pause buttons. The playlist is either built at once
 * from resource arrays or, when expandable, obtained from a playlist manager service that loads or
 * expands it and answers by local broadcast. onStart binds the playback and cache services and
 * registers the receivers, and onStop unbinds and unregisters them, so service fields and
 * broadcasts are live only between those two calls. Each row's context menu offers track info,
 * sharing, sound settings and cache downloads, and the shuffle and repeat modes persist in shared
 * preferences.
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
import android.os.Parcelable;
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
 * Acts as the adapter's context-menu listener and item-click listener, so rows call back into
 * populateContextMenu and onTrackSelected, and it also handles the clicks of every control-bar
 * button.
 */
public class Audio239179 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Index passed to NowPlayingFormatter.getTitle when a share action finds no listening-to text
     * of its own.
     */
    int selectedIndex = -1;

    /**
     * A sound-setting request kept across the write-settings screen, the rationale dialog and the
     * permission prompt. The code is 1, 2 or 3 (ringtone, notification, alarm) and the value is
     * the row position; -1 in either means nothing is pending. Both are saved in instance state so
     * a recreated activity can finish the request.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean sFirstLaunch = true;
    private Toast toast = null;

    /**
     * Tint for the main buttons, title and time labels; replaced from the toolbar theme or a
     * supplied color by applyToolbarColors.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; derived from
     * primaryColor in applyToolbarColors.
     */
    private int secondaryColor = -536870913;

    /**
     * Flipped by each titleBlinker tick after the tick has set visibility from the old value, so
     * the label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Each of these three flags gates one context-menu entry and its handler in
     * onContextItemSelected; the entry is added only while its flag is true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * Gates the Share entry of the row context menu; showShareInMenu below gates the share action
     * in the options menu.
     */
    private boolean showShareInContext = true;

    private boolean showShareInMenu = true;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; track-info results reach the dialogs through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display when onCreate ran; stays -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Static, so every instance of this screen shares it; checkActivityState hands it the current
     * activity.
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
        return getString(R.string.Audio239179_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Order matters here: the controls stub must be inflated before the buttons are looked up, and
     * the recycler and its layout manager must exist before any playlist path calls
     * refreshAdapter. Saved state is restored before the playlist is chosen because a pending
     * track-info item changes how the playlist is loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because the receivers registered in onStart go through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239179_activity_title);

        // The control row sits in a ViewStub; inflating it here puts the play, pause and other
        // buttons in the hierarchy before findViewById searches for them.
        ViewStub header = (ViewStub) findViewById(R.id.music_controls);
        if (header != null) {
            header.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id set in its own layout.
            header.setInflatedId(View.NO_ID);
            View inflated = header.inflate();
            if (inflated == null) {
                header.setVisibility(View.GONE);
            }
        }
        // The two buttons are kept in fields so updatePlayPauseButtons can toggle them without
        // searching again; it also fills them in if they were not found here.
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
        // The layout must contain this recycler, since it and its adapter are dereferenced later
        // without a null check on the recycler itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Adapter changes do not change the RecyclerView's own size, which lets layout skip
        // remeasuring the list on every playlist update.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track-info fetch was pending at save time; it makes the expandable path call
        // loadPlaylist with 0 rather than a one-day max age.
        boolean needsPlaylist = false;

        // Reads back the keys written by onSaveInstanceState; any key renamed there must be
        // renamed here too.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            Parcelable parcelable = savedInstanceState.getParcelable("GettingTrackInfo");
            // The Parcelable is the AudioItem stored under GettingTrackInfo, or null when no info
            // fetch was pending when the state was saved.
            pendingItem = (AudioItem) parcelable;
            if (pendingItem != null) {
                needsPlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplies the last status text so the title survives recreation before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The -1 defaults mean no sound-setting request was in progress when the state was
            // saved.
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingRequestValue = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        Intent launchingIntent = getIntent();
        // The auto-play extra is read only on a fresh launch; after recreation it was already
        // acted on.
        if (launchingIntent != null && savedInstanceState == null) {
            // -1 means no auto-play. A non-negative index is played once, either when the service
            // connects or when refreshAdapter runs with a bound service, and then reset to -1.
            autoPlayTrackIndex = launchingIntent.getIntExtra("AutoPlayTrack", -1);

            launchingIntent.getBooleanExtra("fromNotification", false);
        }
        // refreshAdapter and onServiceConnected play track 0 only while this is true.
        pendingAutoPlay = false;

        // With the manager idle, an expandable playlist is loaded from its saved file and any
        // other is built straight from the resource arrays; with the manager active, its loaded
        // playlist is reused.
        if (!Audio239179_PlaylistManager.isActive(this)) {
            boolean expandable = Playlist.isExpandable(this, R.array.Audio239179_track_types, R.array.Audio239179_track_files);
            playlistExpandable = expandable;
            if (expandable) {
                needRefreshAction = true;

                if (!showingTrackInfo && !needsPlaylist) {
                    // 1000 * 60 * 60 * 24 = 86,400,000 ms, a one-day max age for the saved
                    // playlist file; with the info dialog showing or a fetch pending, 0 is passed
                    // instead.
                    loadPlaylist(1000 * 60 * 60 * 24);
                }
                else {
                    loadPlaylist(0);
                }
            }
            else {
                // A fixed list is built synchronously from four parallel resource arrays (files,
                // titles, descriptions, types), so the adapter is filled at once without the
                // manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is given to the playlist built in expandPlaylist.
                expander.id = "Audio239179/playlist_351664_214224_239179";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio239179_track_files,
                        R.array.Audio239179_track_titles, R.array.Audio239179_track_descriptions,
                        R.array.Audio239179_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The modes come from preferences, so the last shuffle and repeat choices carry
                // over to the new playlist.
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClass = getClass().getName();
                this.playlist = withTracks.build();
                refreshAdapter();
            }
        }
        else {
            // Expandability is recomputed only on a fresh start; after recreation the restored
            // flags stand.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio239179_track_types, R.array.Audio239179_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            // Can be null while the manager is still loading; the PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED broadcast fills the adapter later.
            playlist = Audio239179_PlaylistManager.getLoadedPlaylist();
            if (playlist != null) {
                refreshAdapter();
            }
            if (Audio239179_PlaylistManager.isLoadingOrExpanding(this)) {
                // Spins the refresh action now, or marks it to spin once the options menu is
                // created.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);

        // With a null display, displayRotation keeps -1.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take its colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Chooses the two control tints and applies them. color == -1 reads the toolbar theme's active
     * color, leaving primaryColor unchanged when the theme attribute resolves to 0; any other
     * value becomes the primary color. secondaryColor starts as a copy of primary and becomes the
     * theme's inactive color for it when a theme exists. Play, pause, previous, next, title and
     * both time labels get primary; shuffle and repeat get secondary until updateShuffleButton and
     * updateRepeatButton retint them for their mode.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, theme));
            }
        }
        else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbar_theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbar_theme), primaryColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * controlsColor -1 leaves the control background as it is; iconColor goes to
     * applyToolbarColors, where -1 again means take the toolbar theme's colors.
     */
    @Override
    protected final void applyColors(int controlsColor, int iconColor) {
        if (controlsColor != -1) {
            musicControlsColor = controlsColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(musicControlsColor);
            }
        }
        applyToolbarColors(iconColor);
    }


    /**
     * Set from bindService's return value in onStart and cleared in onStop or on disconnect; it
     * decides whether onStop unbinds.
     */
    private boolean cacheServiceBound;

    /**
     * Both services are read from their binders on connect and may be null before that; code that
     * uses them checks for null first.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private TrackInfoLoader cacheHelper;

    /**
     * Root of dialog 2's layout, kept so refreshTrackInfoViews and onSaveInstanceState can reach
     * its text views and scroll view.
     */
    private View trackInfoView;

    /**
     * Contents of the track-info dialog: filled by fillTrackInfo, blanked by clearTrackInfo, saved
     * and restored across recreation and shown by refreshTrackInfoViews. trackInfoScrollY is the
     * vertical scroll offset of the description.
     */
    int      trackInfoScrollY;
    String   trackInfoTitle;
    String   trackInfoAlbum;
    String   trackInfoArtist;
    String   trackInfoYear;
    String   trackInfoShoutcast;
    String   trackInfoDescription;

    /**
     * Track whose info is being fetched for dialog 3: set by the context menu before showDialog(3)
     * and cleared when the fetch ends, is cancelled or the activity is destroyed.
     */
    AudioItem      pendingItem;
    /**
     * Cancelled and cleared in onStop when present.
     */
    private CacheSyncTask         cacheSyncTask;
    /**
     * True while the info dialog is up; read by refreshTrackInfoViews and saved so that a
     * recreated activity keeps the dialog's data.
     */
    boolean showingTrackInfo;

    /**
     * True when the playlist goes through the manager service; it gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * audioServiceBinding covers the gap between bindService and onServiceConnected, so onStart
     * does not bind twice and onStop still unbinds a connection that has not yet been made.
     */
    private boolean audioServiceBinding, audioServiceBound;

    /**
     * Compared by isNewHtml to skip fetching a stream's metadata again; volatile, so a write from
     * another thread is seen by the main thread that reads it.
     */
    volatile String lastInvalidHtml;

    private boolean pendingAutoPlay;

    /**
     * The playlist this screen shows; it can be replaced by the service's instance or by the
     * manager's, so methods re-read the field rather than keeping an old reference.
     */
    private Playlist playlist;

    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;

    private AudioService audioService;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private boolean retainedForConfigChange;
    /**
     * Refresh action of the options menu; null until the menu is created, and kept null when the
     * refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
     * once the item is available.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Last text put in the title; compared with the no_track string to decide whether to pull a
     * title from the service.
     */
    private String statusText;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no auto-play is pending.
     */
    private int autoPlayTrackIndex = -1;

    private int musicControlsColor;

    // Toggles the current time label so it blinks while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView stays null until setCurrentTime first finds it; ticks before then do
            // nothing and do not flip blinkVisible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Receives the playback service: it stores the service, redraws the controls, reconciles the
     * two playlists and then runs any auto-play that was waiting for the connection.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is read from the binder's serviceReference; the code after this
            // line allows for it being null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            refreshPlayerUi();

            // A service found paused on this playlist starts the blinking time label, as a Paused
            // broadcast would have.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist temp = audioService.getPlaylist();
                // A service with no tracks is handed this playlist with start position 0 and
                // resume off, so later play commands have a list to work on.
                if (temp == null || temp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                else if (playlist.isSamePlaylist(temp)) {
                    playlist = temp;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(temp);
                    }
                }

                // Auto-play does not interrupt a session paused on this same playlist; it starts
                // only when the service is stopped or paused on another list. The index is cleared
                // either way so it fires once.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The modes are read from preferences, so the indicators are right even when the
            // service holds another playlist.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops here; audioService keeps its last reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at the shared cache file and has it fold this screen's
     * own older cache file into that one.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDeleteCache("Audio239179_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Builds a row's menu. Each entry's group id selects the action in onContextItemSelected and
     * its item id carries the row position, so that method needs no other state. Nothing is added
     * for a row index the playlist rejects.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        Playlist temp = playlist;
        if (temp != null && temp.isValidIndex(position)) {
            AudioItem item = temp.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Group 6 opens track info and is added only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone also needs a phone radio, checked by hasPhoneService.
            if (canSetRingtone && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareInContext) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
            // cancelled while queued or downloading (13) and deleted from it once there (19).
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without a bound cache service CacheItem.empty() is consulted instead; unless it
                // reads as saved, queued or downloading, the row offers the two download entries.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
                if (cacheItem.saved) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
                else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Dispatches on group id with the row position taken from the item id; -1 marks an item this
     * screen did not build and goes to the superclass. Groups 1-3 start the sound-setting chain, 4
     * shares, 6 starts the info fetch, and the nested switch handles playback and cache groups;
     * unknown groups also go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int    flags = 0;
        AudioItem item;

        switch (menuItem.getGroupId()) {
            case 1:
                if (canSetRingtone) {
                    // Chain for groups 1-3: write-settings access first (system screen, result 50
                    // in onActivityResult), then storage permission, then setAsSound.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (showShareInContext) {
                    Intent shareIntent = null;
                    Playlist temp = playlist;
                    if (temp != null) {
                        AudioItem audioItem = temp.getItem(position);
                        if (audioItem != null) {
                            // An empty result means the item has neither title nor source; the
                            // NowPlayingFormatter title for selectedIndex then fills the share
                            // text.
                            String listeningTo = getListeningToText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        NowPlayingFormatter.getTitle(this, selectedIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            case 6: {
                Playlist temp = playlist;
                if (temp != null) {
                    item = temp.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        // The item is stored for onPrepareDialog(3), which starts the fetch when
                        // the progress dialog is shown.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            }
            default:

                switch (menuItem.getGroupId()) {
                    case 11:
                        Playlist temp = playlist;
                        if (temp == null) {
                            // Each guard returns true, so a stale row or a live stream consumes
                            // the click without doing anything.
                            return true;
                        }
                        item = temp.getItem(position);
                        if (item == null || !item.isDownloadable()) {
                            return true;
                        }
                        if (item.type.isLiveStream()) {
                            return true;
                        }
                        // Two separate codes are drawn, one for the play PendingIntent and one for
                        // the playlist-load PendingIntent. PendingIntents to the same service that
                        // differ only in extras would otherwise be treated as the same intent. Both
                        // are immutable, as Android 12 and later require a mutability flag.
                        int requestCode = RequestCodes.next();
                        int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

                        Playlist currentPlaylist = playlist;
                        String    itemTitle       = item.title;

                        Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent
                                    .putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                        }
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio239179_PlaylistManager.getPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", itemTitle);
                        }
                        // A PendingIntent that starts the manager's load of the playlist file is
                        // carried inside the play intent.
                        Intent loadPlaylistIntent = Audio239179_PlaylistManager.createLoadIntent(this,
                                "Audio239179_playlist.json");
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(), loadPlaylistIntent, pendingFlags));

                        PendingIntent pendingIntent = PendingIntent
                                .getService(this, requestCode, playIntent, pendingFlags);
                        if (pendingIntent != null) {
                            // A bound service enqueues the download with the play intent to fire
                            // afterwards; without one, the cache service is started with a
                            // DOWNLOAD action carrying the same source and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService
                                        .enqueueDownload(item.source, false, true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }

                            // The Play event is logged only when the PendingIntent was created.
                            getEventName();
                            getString(R.string.Audio239179_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239179");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 12:
                        temp = playlist;
                        if (temp == null) {
                            return true;
                        }
                        item = temp.getItem(position);
                        if (item == null || !item.isDownloadable()) {
                            return true;
                        }
                        if (item.type.isLiveStream()) {
                            return true;
                        }

                        // Group 12 downloads without playing: AUTOPLAY is false and no intent is
                        // attached.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.source);
                        }
                        else {
                            Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        break;
                    case 13:
                        temp = playlist;
                        // Cancelling works only through a bound cache service; without one nothing
                        // is sent.
                        if (temp != null &&
                                audioCacheService != null) {
                            item = temp.getItem(position);
                            if (item != null) {

                                audioCacheService.cancelDownload(item.source);
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the row and log a Play event.
                    case 14:
                        playTrack(position);
                        getEventName();
                        getString(R.string.Audio239179_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio239179");
                        break;
                    case 15:
                        playTrack(position);
                        getEventName();
                        getString(R.string.Audio239179_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio239179");
                        break;
                    // Groups 16-18 act on the row only when it is the current track of the
                    // playlist the service holds; flags becomes 1 when both hold. Group 16 sends
                    // the service's pause action.
                    case 16:
                        if (audioService != null) {
                            temp = playlist;
                            if (temp != null) {
                                flags = (temp.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(position)) ? 1 : 0;
                                if (flags != 0) {

                                    audioService.startPosition = 0;
                                    audioService.setResumePlayback(false);

                                    Intent stopIntent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(stopIntent);
                                }
                            }
                        }
                        break;
                    // Group 17 sends the stop action under the same condition.
                    case 17:
                        if (audioService != null) {
                            temp = playlist;
                            if (temp != null) {
                                flags = (temp.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(position)) ? 1 : 0;
                                if (flags != 0) {

                                    audioService.startPosition = 0;
                                    audioService.setResumePlayback(false);

                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(stopIntent);
                                }
                            }
                        }
                        break;
                    // Group 18 rewinds: the service's current track seeks to 0 and its stored
                    // cache progress is reset, while for any other row only the stored progress is
                    // reset to 0. The rows redraw whenever something changed.
                    case 18:
                        if (audioService != null) {
                            temp = playlist;
                            if (temp != null) {
                                flags = (temp.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(position)) ? 1 : 0;
                                if (flags != 0) {

                                    audioService.startPosition = 0;
                                    audioService.setResumePlayback(false);

                                    audioService.seekTo(0);

                                    if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getSource(position), 0);
                                    }
                                    flags = 1;
                                }
                                else if (playlist != null) {

                                    if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getSource(position), 0);
                                        flags = 1;
                                    }
                                }

                                if (flags != 0) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                        break;
                    // Group 19 deletes the cached file, through the bound service or a DELETE
                    // intent when it is not bound.
                    case 19:
                        temp = playlist;
                        if (temp == null) {
                            return true;
                        }
                        item = temp.getItem(position);
                        if (item == null) {
                            return true;
                        }

                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(item.source);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
                            startService(deleteIntent);
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
        }
        // Every handled group returns true to end the dispatch.
        return true;
    }

    /**
     * Second step of setting a sound. The request is recorded first so the dialog listeners and
     * onRequestPermissionsResult can finish it later. With storage permission already granted,
     * setAsSound runs at once and the record is cleared; otherwise a rationale dialog or the
     * system prompt appears, with the sound code 1-3 doubling as the permission request code.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestValue = position;

        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener chooserListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode rather than the parameter, since this
                                // listener runs after the method has returned.
                                ActivityCompat.requestPermissions(Audio239179.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            // Any button other than OK drops the pending request.
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside touch drops the request too.
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                };
                showRationaleDialog(message, chooserListener, listener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // The codes map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, the
            // same mapping onRequestPermissionsResult uses.
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * cancelling the dialog goes to the separate cancel listener.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener chooser,
                                     DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, chooser).setNegativeButton(android.R.string.cancel, chooser).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Finishes a storage request for the row saved in pendingRequestValue. An empty grantResults,
     * as a cancelled prompt can return, counts as denied. The pending record is cleared for every
     * request code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * First step when the app may not write system settings: explains why and, on OK, opens the
     * system write-settings screen for this package with request code 50. onActivityResult then
     * checks again and goes on to the storage step with the saved code and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestValue = position;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener chooserListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: scheme points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        };
        showRationaleDialog(message, chooserListener, listener);
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime grant for writing settings, so access counts
     * as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Clears the pending fetch at once, then posts the dialog work to the main handler, so it can
     * be called from any thread. On the main thread it drops the progress dialog, fills the info
     * fields, resets the scroll, shows dialog 2 and logs whether the source was new or the
     * known-invalid one.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards dialog 3 instead of hiding it, so the next
                    // showDialog(3) creates it again through onCreateDialog.
                    removeDialog(3);

                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    if (isNewHtml(item.source)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True when the url is non-null and differs from lastInvalidHtml. For example, with
     * lastInvalidHtml equal to S, isNewHtml(S) is false and onPrepareDialog shows the info with
     * empty metadata instead of fetching; a null url is also false.
     */
    private boolean isNewHtml(String url) {
        if (url != null && !url.equals(lastInvalidHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the two managed dialogs: 2 is the track-info alert, 3 an indeterminate progress
     * dialog shown while info is fetched. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated without a parent because the dialog sets it as its view; the reference
                // is kept for later refreshes and for saving the scroll offset.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder aBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = aBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps a recreated activity from treating the
                                // dialog as still open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the running task and discards
                        // the dialog so the next request starts over; with no task running nothing
                        // is reset.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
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
        // With no pending item the tags are not stored anywhere; only the fetch state is cleared.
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
    void refreshTrackInfoViews() {
        // Does nothing unless the dialog is marked as showing and its view has been inflated.
        if (showingTrackInfo && trackInfoView != null) {
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // A null or empty title shows the track_has_no_title string instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    tv.setText(trackInfoTitle);
                }
                else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }
            View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
            View artist_line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional field shows its heading, divider line and text together when non-empty
            // and hides all three otherwise; the same pattern repeats for album, year, shoutcast
            // and description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artist_heading != null) {
                    artist_heading.setVisibility(View.VISIBLE);
                }
                if (artist_line != null) {
                    artist_line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artist_heading != null) {
                    artist_heading.setVisibility(View.GONE);
                }
                if (artist_line != null) {
                    artist_line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            View album_heading = trackInfoView.findViewById(R.id.album_heading);
            View album_line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (album_heading != null) {
                    album_heading.setVisibility(View.VISIBLE);
                }
                if (album_line != null) {
                    album_line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (album_heading != null) {
                    album_heading.setVisibility(View.GONE);
                }
                if (album_line != null) {
                    album_line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            View year_heading = trackInfoView.findViewById(R.id.year_heading);
            View year_line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (year_heading != null) {
                    year_heading.setVisibility(View.VISIBLE);
                }
                if (year_line != null) {
                    year_line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (year_heading != null) {
                    year_heading.setVisibility(View.GONE);
                }
                if (year_line != null) {
                    year_line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            View about_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View about_line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (about_heading != null) {
                    about_heading.setVisibility(View.VISIBLE);
                }
                if (about_line != null) {
                    about_line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (about_heading != null) {
                    about_heading.setVisibility(View.GONE);
                }
                if (about_line != null) {
                    about_line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            View description_heading = trackInfoView.findViewById(R.id.description_heading);
            View description_line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (description_heading != null) {
                    description_heading.setVisibility(View.VISIBLE);
                }
                if (description_line != null) {
                    description_line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout; before layout the scroll
                        // view has no content height and scrollTo would clamp the offset away.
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
                if (description_heading != null) {
                    description_heading.setVisibility(View.GONE);
                }
                if (description_line != null) {
                    description_line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it refreshes the fields; for 3 it starts a
     * fetch for pendingItem chosen by source kind: stream metadata unless the source is the
     * known-invalid one, an asset's file descriptor, or a file path. A null item posts the
     * unable-to-get-info runnable and logs an error event.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            refreshTrackInfoViews();
        }
        else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.source)) {
                        pendingItem = item;
                        MetadataFetchTask.ResultListener streamListener = new Audio239179_TrackInfoResultListener(this, item);
                        MetadataFetchTask streamParserTask = new MetadataFetchTask(streamListener);
                        pendingTask = streamParserTask;
                        streamParserTask.execute(new String[]{item.source});
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    MetadataCallback progressTask = new Audio239179_TrackInfoMetadataCallback(this, item);
                    // Assets open relative to the playlist folder: folder "audio" and source
                    // "a.mp3" give "audio/a.mp3", and a null or empty folder leaves the source as
                    // it is.
                    if (item.isAsset()) {
                        AssetInfoTask fileLoadTask = new AssetInfoTask(progressTask);
                        pendingTask = fileLoadTask;
                        try {
                            String uri = item.source;
                            Playlist p = playlist;
                            String folder = p != null ? p.folder : null;
                            String path = (folder != null && !"".equals(folder)) ?
                                    folder + "/" + uri : uri;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            fileLoadTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            if (mainHandler != null) {
                                mainHandler.post(new Audio239179_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Sources that are not assets go to FileInfoTask as strings.
                        FileInfoTask cacheLoadTask = new FileInfoTask(progressTask);
                        pendingTask = cacheLoadTask;
                        cacheLoadTask.execute(new String[]{item.source});
                    }
                }
            }
            else {
                if (mainHandler != null) {
                    mainHandler.post(new Audio239179_UnableToGetTrackInfoRunnable(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * A named preferences file private to the app, holding the shuffle and repeat modes. The list
     * position read in refreshAdapter and written in savePlaylistState lives in a different file,
     * the activity's own from getPreferences(0).
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, retints the indicator and
     * stores the enum name under REPEAT_MODE with a synchronous commit. A null or empty message
     * shows no toast, which is how the options menu calls it.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);

        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling each on
     * SHUFFLE. The service's copy is shuffled only when it does not hold the same items as the
     * local one, or there is no local one. The name is stored under PLAYLIST_MODE, and a non-empty
     * message is shown as a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist temp = null;
        if (audioService != null) {
            temp = audioService.getPlaylist();
        }
        if (temp != null) {
            temp.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleTemp = playlist != null ? !temp.hasSameItems(playlist) : true;
                if (shuffleTemp) {
                    temp.shuffle();
                }
            }
        }
        updateShuffleButton(shuffleMode);

        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preferences win, and a missing REPEAT_MODE key yields OFF. The stored string goes through
     * valueOf, which throws IllegalArgumentException for a name that is no RepeatMode constant.
     * The playlist, service and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            String stringPreference = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(stringPreference);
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
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            String stringPreference = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(stringPreference);
        }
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

    /**
     * Handles the return from the write-settings screen (request 50). If access is now granted and
     * a request is still pending, the chain moves on to the storage step with the saved code and
     * row; if not, the request is dropped. The superclass sees every result, 50 included.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestValue);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True unless TelephonyManager reports PHONE_TYPE_NONE; a missing TelephonyManager also counts
     * as having a phone.
     */
    private boolean hasPhoneService() {
        boolean status = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            status = false;
        }
        return status;
    }

    /**
     * Last step of setting a sound: needs mounted external storage and a valid row, refuses live
     * streams and, without a phone, ringtones, then hands the item, playlist folder and type to
     * SetRingtoneService. Each refusal shows a long toast instead.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem selectedItem = null;

            Playlist temp = playlist;
            if (temp != null) {
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {

                        // getSoundTypeName throws for any type other than the three
                        // RingtoneManager constants, so type must be one of them here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }

                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }

            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager sound type to its display name. Only TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM have names; 3 is listed with default and throws IllegalArgumentException like
     * any other value.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Builds share text for a track. With a title, the present tags follow in parentheses in
     * album, artist, year order, separated by commas: title "T", album "A" and year "1999" give "T
     * (A, 1999)", and a URL item then adds a space and its source. Without a title the source
     * alone is used.
     */
    private String getListeningToText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }

                    }
                    else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }
                    title += ")";
                }
                listeningTo = title;

                if (item.isUrl()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.source;
                }
            }
            else {
                String uri = item.source;
                if (uri != null && uri.length() > 0) {
                    listeningTo = item.source;
                }
            }
        }
        // A non-empty result passes through the listening_to format. When no title or uri was
        // found it stays empty.
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * Play, pause and stop go as intents to the bound service and do nothing while it is missing.
     * Previous and next go to the service when it plays this playlist; otherwise they move the
     * local playlist's cursor and redraw the rows without starting playback. Shuffle toggles
     * between its two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands the service this playlist, then starts at its current
                    // index, or 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getString(R.string.Audio239179_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239179");
                }
                else return;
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
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {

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
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {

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
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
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
                }
            }
        }

    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise sets a flag that
     * onCreateOptionsMenu acts on, so a refresh started during onCreate still animates.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Also clears any deferred start, so a stop that arrives before the menu exists cancels it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Rebuilds the control bar from the service. When the service plays this playlist and has a
     * track, the seek bar's maximum is the duration, progress and both labels come from the
     * service (-1 shows 0:00), the title is pulled only when none is shown, and a one-second
     * progress update is scheduled while playing. Otherwise the seek bar is disabled and zeroed,
     * play is shown, the title reads no_track and blinking stops.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    boolean recallTitle = false;
                    // A null trackTitleView, which playTrack and onStop force, also counts as
                    // having no title, so the new track's text is fetched.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        recallTitle = true;
                    }
                    if (recallTitle) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks only when the service plays this playlist, but the
                // current-time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The first call creates the adapter with this activity as row listener; later calls only swap
     * its playlist. The list scrolls to the index saved by savePlaylistState. With both a playlist
     * and a service, an auto-play index or pendingAutoPlay plays once, but only when the service
     * is stopped or paused on another playlist.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio239179));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (playlist != null && audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean playlistTemp = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrackIndex);
                    }
                    else if (audioService.isPaused() && !playlistTemp) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                }
                else if (pendingAutoPlay) {
                    boolean playlistTemp = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    }
                    else if (audioService.isPaused() && !playlistTemp) {
                        playTrack(0);
                    }
                }
                else return;

                pendingAutoPlay = false;
            }
        }

    }

    /**
     * Moves the playlist cursor, then starts the track when the adapter has an item at index and
     * the service object exists, handing the service this playlist first. If the connection had
     * dropped it binds again with the play intent and leaves the controls to onServiceConnected;
     * otherwise it redraws them at once. A missing item changes only the cursor.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces refreshPlayerUi to pull the new track's title from the service.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * True only when both objects exist and the service's playlist is the same playlist as this
     * one; it gates broadcasts, seeking and previous/next.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * SHUFFLE keeps the current icon and uses the active tint; SEQUENTIAL and any other value
     * restore the shuffle icon with the inactive tint.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * tint; OFF and any other value use the plain icon in the inactive tint.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils
                            .getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast object is reused, so rapid shuffle or repeat taps replace the message instead of
     * queueing several toasts.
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

    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * statusText is set even when no title view exists, so the text is still saved and compared
     * against no_track later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stopping also forces the time label visible, since the blinker may have left it hidden
     * mid-cycle; does nothing until currentTimeView has been found.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves in the activity's own preferences the first fully visible row (0 when none is, as with
     * an empty list) and, with a playlist, its player state name and current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager service to expand the playlist from the four resource arrays and save it to
     * the JSON file afterwards. A new playlist with the same id and the current modes is published
     * as the manager's loaded playlist before the request goes out. The refresh animation runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239179.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio239179_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio239179/playlist_351664_214224_239179";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Audio239179_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239179_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239179_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239179_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239179_track_types);

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239179_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager service to read the saved playlist file, passing maxAgeMillis along; the
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239179.PlaylistManager.action.LOAD", null, this,
                Audio239179_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239179_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes this playlist as the manager's loaded playlist before the SAVE request naming the
     * JSON file is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239179.PlaylistManager.action.SAVE", null, this,
                Audio239179_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239179_playlist.json");
        Audio239179_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current position and playback state over to a freshly loaded playlist
    private void applyLoadedPlaylist(Playlist temp) {
        // Nothing happens without a service; when the service holds no playlist, temp is simply
        // handed over.
        if (audioService != null && temp != null) {
            Playlist existing = audioService.getPlaylist();
            if (existing != null) {
                Playlist.validate();
                // When the service's playlist is not identical to the local one, temp must be the
                // same playlist to go on, else the method returns and the service keeps its list.
                // The service's current index is reused while it still points at the playing item;
                // if not, the playing item is looked up in temp, first as an item, then by source.
                if (!existing.isIdenticalTo(playlist)) {
                    if (!existing.isSamePlaylist(temp)) {
                        return;
                    }
                    int index = existing.getCurrentIndex();
                    if (index == -1 || !AudioItem
                            .areSame(existing.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = temp.indexOf(current);
                            if (index == -1) {
                                index = temp.indexOfSource(current.source);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves temp's own cursor
                    // alone.
                    if (temp.isValidIndex(index)) {
                        temp.setCurrentIndex(index);
                    }
                }
                temp.playerState = audioService.getPlayerState();
            }

            // Each playlist handed to the service here goes with start position 0.
            audioService.setPlaylist(temp);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows exactly one of the two buttons: pause only while playing with the service on this
     * playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = false;
        if (isPlaying && isPlayingPlaylist()) {
            show = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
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
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateButtonsForState() {
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Moves the seek bar and current-time label to the service's position, then posts itself again
     * one second later while the service is playing, so the updates end on their own when playback
     * stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache service's per-track records with the files on disk and with playback
     * state on a worker thread, then redraws the rows if anything changed. The activity field must
     * be set before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio239179 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            // A cancelled task skips the redraw even when it found changes.
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] contents) {

            boolean needsUpdate = false;

            Playlist temp = activity.playlist;
            // Needs both a playlist and the cache service; otherwise the result is false.
            if (temp != null && activity.audioCacheService != null) {

                // With caching disabled no file counts as present, so every saved record is
                // unsaved and every downloaded one goes back to READY.
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean cleanupEnabled = CacheSettings.isAutoDownloadEnabled();

                AudioService audioService = activity.audioService;
                if (audioService != null) {

                    boolean playingPlaylist = temp.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another list an empty item is used, and the
                    // current-track status updates below are skipped.
                    if (playingPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = temp.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) break;

                        AudioItem item = temp.getItem(i);
                        if (item == null) continue;

                        String uri = item.source;

                        boolean isSameTrack = item.isSameItem(currentItem);
                        // Only tracks the cache already knows are checked against disk.
                        if (activity.audioCacheService.isLoaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A saved record keeps its flag only when caching is on and its file
                            // exists.
                            if (cacheItem.saved) {

                                boolean isOkay = false;
                                if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                    isOkay = true;
                                }
                                if (!isOkay) {
                                    activity.audioCacheService.setSaved(uri, false);
                                    needsUpdate = true;
                                }
                            }

                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                boolean isOkay = false;
                                if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                    isOkay = true;
                                }
                                if (isOkay) {

                                    activity.audioCacheService.setSaved(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                }
                                needsUpdate = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are started again when
                            // CacheSettings.isAutoDownloadEnabled() is true, unless the item is a
                            // live stream or not downloadable.
                            if (cleanupEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.source);
                                }
                            }

                            else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {

                                // A record still marked playing or streaming that is not the
                                // current track of this playlist is marked STOPPED.
                                boolean okay = true;

                                if (!playingPlaylist || !isSameTrack) {
                                    okay = false;
                                }
                                if (!okay) {
                                    activity.audioCacheService
                                            .setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped service leaves it as it
                        // is.
                        if (playingPlaylist && isSameTrack) {

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                needsUpdate = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                needsUpdate = true;
                            }
                        }
                    }
                }

                else {

                    // Without a playback service only the saved and downloaded records are
                    // reconciled, by the same file rules as above.
                    int trackCount = temp.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) break;

                        AudioItem item = temp.getItem(i);
                        if (item == null) continue;

                        String uri = item.source;
                        if (!activity.audioCacheService.isLoaded(uri)) continue;

                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        boolean isOkay = false;
                        if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
                            isOkay = true;
                        }
                        if (cacheItem.saved) {
                            if (isOkay) continue;
                            activity.audioCacheService.setSaved(uri, false);
                        }
                        else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

                            if (isOkay) {

                                activity.audioCacheService.setSaved(uri, true);
                            }
                            else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                            }
                        }
                        needsUpdate = true;
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            return new Boolean(needsUpdate);
        }
    }


    /**
     * Row tap from the adapter: negative indexes are ignored, and any other index plays the row
     * and logs a Play event.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getString(R.string.Audio239179_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239179");
    }

    /**
     * Binds the playback service with player type 0, registers the local receivers for playback,
     * ringtone, playlist-manager and cache broadcasts, starts and binds the cache service, then
     * redraws the controls. Each step is guarded by its flag or a null receiver, so a repeated
     * onStart does not bind or register twice; onStop reverses each one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The binding flag covers the time until onServiceConnected sets the bound flag.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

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
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239179.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239179.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239179.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // bindService's return value becomes the flag, so a bind that failed is not unbound in
            // onStop.
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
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

        // Until the service connects this shows the idle state; onServiceConnected redraws the
        // controls again.
        refreshPlayerUi();
    }

    /**
     * On return from the background the ads are refreshed and an expandable playlist is renewed:
     * expanded again if the manager last expanded it, or reloaded from the file with a one-day max
     * age if it was last saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio239179_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }

            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
     * The list position and player state are saved on every pause, so refreshAdapter can scroll
     * back later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainedForConfigChange = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Saves an expandable playlist unless the manager is still busy with it, cancels the cache
     * sync, unbinds both services and unregisters the four receivers. View references are dropped
     * so the next start looks them up again, and the refresh animation stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && playlist != null) {
            if (!Audio239179_PlaylistManager.isLoadingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is needed even when only the bind was pending, since bindService already
        // registered the connection.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running info fetch and stops the blinker so neither touches this activity once
     * it is gone; the service reference is dropped as well.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        if (titleBlinker != null)
            titleBlinker.stop();

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Share is pinned as an always-visible action with its icon, or removed. The refresh item is
     * kept and remembered only when needRefreshAction is set, and a refresh animation requested
     * earlier starts here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareInMenu) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {

                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {

            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.addCommonMenuItems(inflater, menu);
    }

    /**
     * Each time the menu is shown it checks the shuffle and repeat submenu entries matching the
     * stored modes; any repeat mode other than ONE_TRACK and ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items left unhandled also go to the superclass: repeat items count as handled only with a
     * playlist, and the shuffle items set the mode and still pass on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Refresh saves the list position first, then expands the playlist again from its
                // resource arrays.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio239179_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239179");
                Analytics.logEvent("Audio", "Refresh", null);
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text, skipped when empty or
                // no_track, plus the source of a URL item. Without a service track it uses the
                // current playlist item, and with neither the NowPlayingFormatter title.
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + currentItem.source;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningToText(playlist.getCurrentItem());
                }
                String shareText = listeningTo.length() == 0
                        ? getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, selectedIndex))
                        : listeningTo;
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);

                }
                break;
            default:
                handled = false;
                break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog only
     * while it is showing; otherwise TrackInfoScrollY is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInvalidHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView
                        .findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingRequestCode);
        outState.putInt("PendingPermissionTrack", pendingRequestValue);
    }

    /**
     * Restoration is done in onCreate, which reads the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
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

    /**
     * Any cache broadcast, whether a status change, download, deletion or load, redraws every row.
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
     * A loaded or expanded playlist replaces the local one, a failed load starts an expansion, and
     * an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239179.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided against the old playlist before it is replaced: the service counts as on
                // this playlist when it has none or the same one.
                boolean playingPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        playingPlaylist = true;
                    }
                }

                // The modes come from preferences and override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio239179_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshAdapter();
                    updateButtonsForState();
                    // The loaded playlist, with its modes applied, is then written back through
                    // savePlaylist.
                    savePlaylist();
                    // The service is handed the new playlist here too when it was on the old one.
                    if (playingPlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
                // The animation stops whether or not the manager had a playlist to give.
                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239179.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as PLAYLIST_LOADED, except that nothing is saved here, since the
                // expand request already asked the manager to save, and the controls are not
                // redrawn.
                boolean playingPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        playingPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio239179_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshAdapter();
                    updateButtonsForState();

                    if (playingPlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239179.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239179.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name that is no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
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

    /**
     * Applies playback broadcasts to the controls, but only while the service plays this playlist;
     * all others are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name; a missing one makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch (state) {
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopTitleBlink();
                        // The title is blanked on stop unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing redraws everything from the service, which also restarts the
                        // one-second progress updates.
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);

                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is absent.
                    int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text means no track; text that arrives while the service is stopped blanks
                // the title unless it reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a null message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);

                }
            }
        }

    }

    /**
     * Finds the seek bar again if onStop dropped it, then zeroes it and the time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only with a bound cache service and a non-empty path whose file exists; CacheSyncTask
     * uses it to check records against disk.
     */
    private boolean isCachedFile(String path) {
        if (audioCacheService != null && path != null && path.length() > 0) {
            File file = new File(path);
            return file.exists();
        }
        return false;
    }

    /**
     * Fills the dialog fields for an item. Without metadata, or with StreamMetadata.empty(), only
     * the item title shows. Otherwise the title gains two line breaks and the song title when one
     * exists, and the stream section lists status (online when streamStatus is non-zero),
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are blanked each
     * time and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata == null || metadata == StreamMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            String eol = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            String onlineStatus = getString(metadata.streamStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners,
                    metadata.maxListeners);
            String bitRate = getString(R.string.metadata_bitrate,
                    metadata.bitrate);

            trackInfoShoutcast = onlineStatus + eol +
                    currentListeners + eol +
                    peakListeners + eol +
                    maxListeners + eol +
                    bitRate;
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

}
