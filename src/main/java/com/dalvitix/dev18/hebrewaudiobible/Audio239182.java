/*
 * Drives one audio playlist screen: it lists the tracks in a RecyclerView, sends play, pause,
 * stop, seek and skip requests to a bound AudioService, and asks AudioCacheService to download,
 * cancel or delete cached copies. onCreate builds the views and picks where the playlist comes
 * from: it is either built from resource arrays, or loaded, expanded and saved through
 * Audio239182_PlaylistManager. onStart binds both services and registers four local broadcast
 * receivers, and onStop undoes both. Broadcasts from the services and the playlist manager flow
 * back into currentPlaylist, the adapter and the playback controls, while onServiceConnected
 * reconciles the activity's playlist with the service's. Track details are fetched by background
 * tasks behind managed dialogs 2 and 3, and a track goes to SetRingtoneService only after the
 * write-settings and storage permission steps.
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
 * The activity is its own click listener for the playback buttons. updateAdapter also passes it to
 * PlaylistAdapter twice, once as the context menu listener and once as the row click listener, so
 * row taps come back through onTrackSelected and long presses through populateContextMenu.
 */
public class Audio239182 extends AndromoActivity
        implements View.OnClickListener,
            PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean sFirstRun = true;
    /**
     * Static, so one ActivityState is shared by every instance of this screen; checkActivityState
     * hands it this instance together with the fixed key "none".
     */
    private static ActivityState activityState = new ActivityState();

    /**
     * Set only by applyColors when it receives a toolbar color other than -1. It is then painted
     * onto the inflated music controls bar.
     */
    private int toolbarBackgroundColor;

    // Audio services
    private AudioService audioService;
    /**
     * serviceBindRequested turns true as soon as bindService is called, and serviceBound only once
     * onServiceConnected runs. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind that is still pending is undone as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Holds the return value of bindService in onStart, is set true again on connect, and is
     * cleared by onStop and onServiceDisconnected. audioCacheService itself stays null until the
     * connection arrives, which is why every use of it is null-checked.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    // Broadcast intent receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while it is registered with localBroadcastManager.
     * onStop unregisters it and nulls the field, so the next onStart registers a fresh receiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // Playlist
    private Audio239182.CacheSyncTask cacheSyncTask;
    /**
     * May be built locally in onCreate, taken from Audio239182_PlaylistManager, or replaced by the
     * service's own Playlist object in onServiceConnected. Changes made through it (index,
     * shuffle, repeat) can therefore land on an object the service also holds.
     */
    private Playlist currentPlaylist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, updateAdapter (only if the service is stopped, or paused on another playlist) and
     * onServiceConnected (with no such check) start track 0, and then clear the flag. onCreate
     * resets it to false before loading.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * The value -1 means no track was requested. Otherwise it holds the index from the
     * "AutoPlayTrack" extra until updateAdapter or onServiceConnected uses it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Starts at -1 and is handed to NowPlayingFormatter.getTitle when both share paths produce
     * empty text.
     */
    int currentTrackIndex = -1;

    // Playback controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view could not be found.
     * It is saved across recreation, and its comparison with R.string.no_track decides whether
     * updatePlaybackUi and the Stopped broadcast replace the title.
     */
    private String statusText;

    // Animation
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it.
     * showTrackInfo and onPrepareDialog post dialog work through it so that callbacks arriving
     * from fetch tasks touch views on that thread.
     */
    private final Handler handler = new Handler();

    // Context menu options
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;

    // App bar options
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved under
     * "NeedRefreshAction".
     */
    private boolean refreshActionPending;
    private MenuItem refreshMenuItem;
    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet. onCreateOptionsMenu
     * then retries showRefreshAction once the item is found; the flag survives recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    private boolean shareMenuEnabled = true;

    // Track information
    private TrackInfoLoader pendingTrackInfoLoader;
    /**
     * Inflated fresh each time dialog 2 is created. refreshTrackInfoViews and onSaveInstanceState
     * look up the dialog's views and scroll position through it.
     */
    private View trackInfoView;
    /**
     * The track-info fields below are what dialog 2 displays. They are all written to the saved
     * state, so a recreated activity can show the same dialog again without fetching anything.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched behind progress dialog 3. It is saved as a
     * Parcelable, and a non-null value after recreation makes onCreate load the playlist with a
     * maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Holds whichever of MetadataFetchTask, AssetInfoTask or FileInfoTask is running. Cancelling
     * progress dialog 3, or destroying the activity, cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a write made from TrackInfoLoadCallback.onError is visible to isNewTrackInfo on
     * the UI thread, whichever thread the callback runs on. A live stream whose source equals this
     * value skips the network fetch.
     */
    volatile String lastBadTrackInfoUrl;

    // Sound type and track waiting for a permission grant
    private int pendingSoundType = -1;
    private int pendingTrackPosition = -1;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so each shuffle or repeat message replaces the text of the
     * same toast instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors, which onCreate calls, and read later by updateShuffleIcon
     * and updateRepeatIcon to color the on and off states.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Captured once in onCreate from the default display; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    // Toggles the visibility of the current time view while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            // Each tick flips the current-time view. titleBlinkVisible starts false, so the first
            // tick hides the view and sets the flag, and the second shows it again. stopTitleBlink
            // forces the view visible but leaves the flag as it is.
            if (currentTimeView != null) {
                if (titleBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            // The runnable reschedules itself one second later only while the service reports
            // playing, so pausing or stopping ends the chain. onStop nulls seekBar, which makes a
            // queued run do nothing.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means none is available: the bar receives -1, which
                    // ProgressBar clamps into its range, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio239182.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Delegates to the shared static ActivityState with the key "none".
     */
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
        return getString(R.string.Audio239182_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here. Views are wired first, then the saved state is read back, then the
     * starting intent (on a fresh start only), then the playlist source is chosen, and finally the
     * volume stream, ad, rotation and colors. Several later steps read fields that the state
     * restore has just filled.
     */
    @Override
    public void onCreate(final Bundle state)
    {
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio239182_activity_title);

        // The stub may be missing from audio_main, in which case no controls bar is inflated and
        // the later control lookups return null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout. applyColors
            // later finds the controls through R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            // inflate replaces the stub in the hierarchy with the music_controls layout. A null
            // root leaves the stub hidden.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // The button fields are looked up only when still null; updatePlayPauseButtons uses the
        // same lookup-once pattern.
        if (playButton == null)
            // noinspection CastToConcreteClass
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            // noinspection CastToConcreteClass
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // noinspection CastToConcreteClass
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        // noinspection CastToConcreteClass
        ImageButton button_1 = (ImageButton) findViewById(R.id.next);
        if (button_1 != null)
            button_1.setOnClickListener(this);

        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // noinspection CastToConcreteClass
        ImageButton button_2 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button_2 != null)
            button_2.setOnClickListener(this);

        // noinspection CastToConcreteClass
        ImageButton button_3 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button_3 != null)
            button_3.setOnClickListener(this);

        // Set up recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view is not null-checked, so audio_main must contain R.id.recycler. Fixed
        // size tells RecyclerView that adapter changes never change its own dimensions.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Records whether a track-info fetch was in flight before recreation. It forces the
        // playlist load below to use a maximum age of 0.
        boolean pendingTrackInfoDialog = false;
        // Keys here must match onSaveInstanceState one for one. A missing int falls back to the
        // default given (0 for the scroll, -1 for the permission values), while missing booleans
        // read as false.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoUrl = state.getString("LastBad7Html");
            pendingTrackInfoItem = state.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                pendingTrackInfoDialog = true;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            // Puts the saved title back on screen, which also sets statusText again.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
            pendingSoundType = state.getInt("PendingPermissionType", -1);
            pendingTrackPosition = state.getInt("PendingPermissionTrack", -1);
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only when there is no saved state, so a rotation never
        // replays the track the intent asked for.
        if (intent != null && state == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load the current playlist
        pendingPlaylistRefresh = false;
        // When the playlist manager is not active, this screen decides between a saved, expandable
        // playlist and one built straight from resources. Otherwise it reuses the playlist the
        // manager already holds.
        if (!Audio239182_PlaylistManager.isActive(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio239182_track_types, R.array.Audio239182_track_files);

            // The saved copy arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
            // handled by PlaylistManagerReceiver. The second of these starts an expansion.
            if (playlistExpandable) {
                // The playlist can be expanded, so load the saved copy through the
                // playlist manager
                refreshActionPending = true;
                // One day; the age is 0 instead while the
                // track info dialog is showing or pending.
                long maxAge = (showingTrackInfo || pendingTrackInfoDialog ? 0L : DateUtils.DAY_IN_MILLIS);
                // DAY_IN_MILLIS is 86,400,000 ms.
                loadPlaylist(maxAge);
            }
            else {
                // The playlist can't be expanded, so build it from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is given to the expander in expandPlaylist, so both paths
                // produce playlists carrying one id.
                expander.id = "Audio239182/playlist_351664_214224_239182";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio239182_track_files, R.array.Audio239182_track_titles,
                        R.array.Audio239182_track_descriptions, R.array.Audio239182_track_types);
                // The saved shuffle and repeat preferences are applied before build, so the new
                // playlist starts in the user's last modes.
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                currentPlaylist = tracks.build();
                // No broadcast follows this path, so the adapter is filled right away.
                updateAdapter();
            }
        }
        else {
            // A playlist is already available from the playlist manager
            if (state == null)
                refreshActionPending = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio239182_track_types,
                                R.array.Audio239182_track_files);
            // After recreation the restored expandable and refresh flags are kept; only a fresh
            // start recomputes them.
            currentPlaylist = Audio239182_PlaylistManager.getPlaylist();
            if (currentPlaylist != null)
                updateAdapter();
            // If the menu does not exist yet, showRefreshAction just sets startProgressWhenReady
            // and onCreateOptionsMenu shows the progress later.
            if (Audio239182_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Tell the audio system that the hardware volume keys adjust my audio volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // If appropriate, fill and show an advertisement
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);

        // The cast assumes WINDOW_SERVICE returns a WindowManager, as the platform does.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes applyThemeColors read the primary color from the toolbar theme instead
        // of taking an explicit one.
        applyThemeColors(-1);
    }

    /**
     * The value -1 selects the toolbar theme's active color as primary; any other value is used as
     * the primary color directly. The secondary color falls back to the primary one and is
     * replaced by the theme's inactive color when the theme attribute resolves to a non-zero id.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
                primaryColor = ThemeUtils.getActiveColor(
                        ThemeUtils.getToolbarColors(this, toolbarThemeId));
        }
        else {
            primaryColor = color;
        }
        // With no toolbar theme, both color fields hold the same value and the shuffle and repeat
        // icons show no on/off contrast.
        secondaryColor = primaryColor;

        // Derive the secondary color from the toolbar theme
        int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
            secondaryColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getToolbarColors(this, toolbarThemeId), primaryColor);

        // Play, pause, prev, next, the title and both time labels get the primary color. Shuffle
        // and repeat get the secondary color, which matches their off state until the icon
        // updaters recolor them.
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    @Override
    protected final void applyColors(int toolbarColor, int textColor) {
        // A toolbar color of -1 leaves the controls background unchanged; the text color is
        // forwarded, where -1 again means "use the theme".
        if (toolbarColor != -1) {
            toolbarBackgroundColor = toolbarColor;
            // The cast requires the root of the music_controls layout to be a LinearLayout,
            // reachable under the id that the stub's NO_ID setting kept.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarBackgroundColor);
        }
        applyThemeColors(textColor);
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Every step is guarded by a null or false check, and onStop resets those same fields, so each
     * start binds and registers exactly once. The final updatePlaybackUi may run before the audio
     * service connects, in which case it shows the no-track state until onServiceConnected calls
     * it again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        //
        //  Track player type - this can change in the Settings app
        //

        playerType = PodcastPreferences.getPlayerType(this);

        //
        //  Audio service
        //

        if (!serviceBound && !serviceBindRequested) {
            // We aren't bound to the service, so bind to it now
            serviceBindRequested = true;
            // The intent carries both an action and an explicit component, so the bind goes to
            // AudioService whatever the action string is.
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START",
                    null, this, AudioService.class);
            // Player type 0 is sent here and in every play intent this screen builds.
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection then
            // arrives asynchronously in audioServiceConnection.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the AudioServiceReceiver to receive broadcasts from the service
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            // An intent matches a filter only if the filter contains all of the intent's
            // categories; intents carrying no categories match regardless. Adding CATEGORY_DEFAULT
            // lets broadcasts tagged with it through as well.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's
            // process reach it.
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        //
        //  Set Ringtone service
        //

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        //
        //  Playlist manager
        //

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239182.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239182.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239182.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        //
        //  Audio cache: started so that downloads outlive this screen, and bound to take its
        //  requests; its broadcasts refresh the rows, which show each track's cache state
        //

        if (!cacheServiceBound) {
            // Started as well as bound, so the cache service keeps running after onStop unbinds
            // it.
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // The flag takes the return value of bindService; a false result leaves the cache
            // unbound and onStart tries again next time.
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // All four cache actions go to one receiver, which simply refreshes every row.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        //
        //  Show the available action buttons
        //

        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists react to a restart. An EXPANDED status starts another
        // expansion, a SAVED status reloads a copy no older than one day, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio239182_PlaylistManager.getStatus(this);
            // Returning here skips the reload, since expansion delivers its own PLAYLIST_EXPANDED
            // broadcast.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // The playlist has been expanded.  Start an expansion service now
                // to check for updates to the playlist.
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is less than a day old
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    } // onResume()

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    } // onBackPressed()

    @Override
    protected void onPause()
    {
        // Saving on pause lets updateAdapter scroll back to the same row and keeps the player
        // state and current track in the preferences.
        super.onPause();

        // Save the first visible item position and the current track index
        saveListState();

        retainingInstance = false;
    } // onPause()

    @Override
    public final void refreshAds() {
        super.refreshAds();

        // Show an ad if appropriate
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onStop()
    {
        // Saving is skipped while the manager is already saving or expanding, so an in-flight
        // expansion's result is not overwritten by the older list held here.
        super.onStop();

        // If the expanded playlist hasn't been saved yet, save it now
        if (playlistExpandable && currentPlaylist != null && !Audio239182_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling with true may interrupt the background loop, and its onPostExecute does not
        // run after a cancel.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        //
        //  Audio service
        //

        if (serviceBound || serviceBindRequested) {
            // Unbinding also runs when only a bind request is outstanding, so a connection that
            // arrives late cannot leave the activity bound after it stops.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Nulling the cached views makes setTrackTitle and updatePlaybackUi look them up again.
        // The null seekBar also makes any queued progressUpdater run do nothing.
        trackTitleView = null;
        seekBar = null;

        //
        //  Set ringtone service
        //

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        //
        //  Playlist manager
        //

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        //
        //  Audio cache
        //

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Stop the refresh animation
        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // The running fetch is cancelled so its callbacks do not try to show dialogs on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (titleBlinker != null)
            titleBlinker.stop();
        // Dropping the service reference makes any listener still attached to the seek bar stop
        // calling into the service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Remember that we are retaining the instance
        retainingInstance = true;

        // Let the base class do the rest
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        // The fetch item is written only when present, so onCreate's getParcelable returns null
        // when no fetch was in flight.
        super.onSaveInstanceState(state);
        if (pendingTrackInfoItem != null)
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        state.putString("LastBad7Html", lastBadTrackInfoUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read live from the dialog's ScrollView when the dialog is
            // showing; otherwise the value last stored in trackInfoScrollY is written as it is.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", refreshActionPending);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
        state.putInt("PendingPermissionType", pendingSoundType);
        state.putInt("PendingPermissionTrack", pendingTrackPosition);
    } // onSaveInstanceState()

    @Override
    protected void onRestoreInstanceState(final Bundle state)
    {
        // Nothing is restored here because onCreate already reads every key from the same bundle.
        super.onRestoreInstanceState(state);
    } // onRestoreInstanceState()

    //
    //  Expand the playlist
    //
    private void expandPlaylist() {
        // Start the playlist manager to expand the playlist
        Intent serviceIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239182.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio239182_PlaylistManager.class);
        // The manager first receives an empty shell carrying the shared playlist id, the user's
        // modes and this class as owner. The intent then passes the four resource array ids and
        // the save file name, so the manager can fill the shell and save it once expansion ends.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio239182/playlist_351664_214224_239182";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        // This must run before startService so the service finds the shell when it handles the
        // EXPAND action.
        Audio239182_PlaylistManager.setPlaylist(expander.build());
        serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239182_track_files);
        serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239182_track_titles);
        serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239182_track_descriptions);
        serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239182_track_types);
        serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239182_playlist.json");
        // With this extra true the manager saves the expanded list itself, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and both hide the
        // refresh progress again.
        startService(serviceIntent);

        // Now that the expansion service has been started, show the refresh progress
        showRefreshAction();
    }

    //
    //  Set up the adapter for the RecyclerView
    //
    private void updateAdapter()
    {
        // The adapter is created once and later only given the new playlist. The list then scrolls
        // to the saved "listIndex" row (default 0), and a pending autoplay request or playlist
        // refresh is acted on if the service is already bound.
        if (recyclerView == null)
            return;

        // The adapter's rows follow playlist order, which is why playTrack can ask the adapter for
        // the item at a playlist position.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, currentPlaylist, R.layout.audio_list_row_audio239182));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        //  Restore the list position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Falls back to 0 when saveListState has never run.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // If a track was requested by the starting intent, play it now
        if (currentPlaylist != null && audioService != null) {
            // Example: the extra AutoPlayTrack=3 with the service stopped plays track 3. If the
            // service is playing, or paused on this same playlist, the request is dropped, since
            // the index is reset to -1 either way.
            if (autoPlayTrackIndex >= 0) {
                boolean isPlayingCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Playback is started only when it would not cut into something: the service is
                // stopped, or paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                // If audioService was still null, none of this block ran and the request stays for
                // onServiceConnected.
                autoPlayTrackIndex = -1;
                pendingPlaylistRefresh = false;
            }
            else if (pendingPlaylistRefresh) {
                boolean isPlayingCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    } // updateAdapter()

    @Override
    public final void onTrackSelected(final int position) {
        // The adapter can report RecyclerView.NO_POSITION (-1) for a row that is no longer
        // attached; negative positions are dropped here.
        if (position < 0)
            // Ignore calls with invalid index values
            return;

        // Playback goes through playTrack, and an analytics event is logged afterwards.
        playTrack(position);
        getEventName();
        getString(R.string.Audio239182_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239182");
    }

    //
    //  Play the track at the specified position in the current playlist
    //
    private void playTrack(final int position) {
        // The playlist index is set first, so the adapter highlights the chosen row even when no
        // service is available. The service only receives the playlist and a PLAY intent when both
        // the item and the service exist.
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(position);

        // Get the selected audio track information from the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter item is cast to AudioItem, so the adapter must hold AudioItem rows.
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

        // If the audio track information was obtained, send a play track intent to
        // the audio service
        if (audioItem != null && audioService != null) {
            // The service takes this playlist before the intent is sent, so TRACK_INDEX refers to
            // this list.
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the cached title view makes updatePlaybackUi treat the title as stale and
            // fetch the now-playing text again.
            trackTitleView = null;

            // serviceBound is false after onServiceDisconnected even though audioService is still
            // set; in that case the same intent is used to bind again, and onServiceConnected
            // refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A fixed file name, so any screen that uses the same name shares the stored repeat and
        // shuffle modes.
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackMessage) {
        // Update the service and current playlist, the icon, then save the preference
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;
        // The icon is updated before the preference is written, and commit writes synchronously,
        // so a getRepeatMode call right after returns the new mode.
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // The repeat mode is stored under its enum name, such as "ONE_TRACK", which
                // getRepeatMode reads back with valueOf.
                editor.commit();
            }
        }
        // Menu selections pass null and show no toast; the repeat button passes a message.
        if (feedbackMessage != null && feedbackMessage.length() > 0)
            showToast(feedbackMessage);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedbackMessage) {
        // Update the current playlist and the service playlist
        if (currentPlaylist != null) {
            // Turning shuffle off only changes the mode flag; nothing here restores the previous
            // order.
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled separately unless isIdenticalTo reports it
            // identical to currentPlaylist. When both names refer to one object, as after
            // onServiceConnected adopts the service's playlist, it has already been shuffled just
            // above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (currentPlaylist != null ? !servicePlaylist.isIdenticalTo(currentPlaylist) : true))
                servicePlaylist.shuffle();
        }

        // Update the shuffle icon, then save the preference
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (feedbackMessage != null && feedbackMessage.length() > 0)
            showToast(feedbackMessage);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // OFF is the default when nothing is stored. valueOf throws IllegalArgumentException
            // if the stored name is not a RepeatMode constant.
            String savedName = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedName);
        }
        // Reached only when the preferences object itself is null; then the playlist, then the
        // service, then OFF supply the mode.
        if (repeatMode == null) {
            if (currentPlaylist != null)
                repeatMode = currentPlaylist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String savedName = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same lookup as getRepeatMode: SEQUENTIAL by default, then the playlist, then the
            // service when no preferences are available.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedName);
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null)
                shuffleMode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first row that is fully on screen is saved. NO_POSITION (-1), such as for an
            // empty list, is stored as 0 so updateAdapter never scrolls to -1.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        // The player state is stored by enum name and the index as an int, both in
                        // this activity's own preferences, next to "listIndex".
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //
    //  Main menu support methods
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Populate the menu bar
        MenuInflater menuInflater = getMenuInflater();
        // The share item is forced into the action bar with its own icon when enabled, and removed
        // otherwise. The refresh item is kept only when refreshActionPending is true.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Decide whether to show or remove the optional items
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                int actionOptions = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareMenuItem.setShowAsAction(actionOptions);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(actionOptions);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // Keeping a reference to the refresh item lets showRefreshAction expand its action view.
        // If a progress request arrived before the menu existed, it is honored now.
        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds its shared items and supplies the return value.
        return super.addCommonMenuItems(menuInflater, menu);
    } // onCreateOptionsMenu()

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update the selections in the submenus
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Runs each time the menu opens, so the checked shuffle and repeat entries follow
                // the stored preferences even after the buttons have changed them.
                int checkResId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                MenuItem checkItem = subMenu.findItem(checkResId);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int checkResId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // A switch with no default: the initial value leaves "off" checked for any mode
                // not listed.
                switch (repeatMode) {
                    case OFF:
                        checkResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkResId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkItem = subMenu.findItem(checkResId);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu()

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cases that set result to false fall through to the base class. This covers unknown
        // items, the shuffle entries after they have been handled, and repeat entries when there
        // is no playlist.
        boolean result = true;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share:
            {
                // Generate the message to share
                String shareMessage = "";
                // Share text is chosen in order: the service's now-playing text plus the item's
                // URL source, then the current playlist item through buildShareText, then the
                // formatter title. Example: the text "T" with a URL item gives the listening_to
                // text for "T", a space, and the source.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track)))
                        shareMessage = getString(R.string.listening_to, nowPlayingText);
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isUrl()) {
                        if (shareMessage.length() > 0)
                            shareMessage += " ";
                        shareMessage += nowPlayingItem.source;
                    }
                }
                else if (currentPlaylist != null) {
                    // An index of -1 means no current item, and the text stays empty.
                    if (currentPlaylist.getCurrentIndex() != -1)
                        shareMessage = buildShareText(currentPlaylist.getCurrentItem());
                }
                // Empty text at this point falls back to the listening_to string around the
                // formatter's title.
                if (shareMessage.length() == 0)
                    shareMessage = getString(R.string.listening_to,
                            NowPlayingFormatter.getTitle(this, currentTrackIndex));

                // Start sharing intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                break;
            }
            case R.id.refresh:
                // The list position is saved before expanding, so updateAdapter scrolls back to it
                // once the expanded list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio239182_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239182");
                Analytics.logEvent("Audio", "Refresh", null);
                break;

            case R.id.goto_current_track:
                // This entry always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The mode is applied here and the item then also goes to the base class, because
                // result is false.
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat entries change nothing here and go to the base
                // class instead.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                    result = false;
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                    result = false;
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                    result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            default:
                result = false;
        }

        if (!result)
            result = super.onOptionsItemSelected(item);
        return result;
    } // onOptionsItemSelected()

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when both objects exist and the service's playlist counts as this one under
        // isSamePlaylist. The playback controls, broadcasts and seek bar all use this test to
        // decide whether they concern this screen.
        return (audioService != null &&
                currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    //
    //  Context menu support methods
    //

    @Override
    public final void populateContextMenu(final ContextMenu contextMenu, final int position) {
        // Each item's id is the row position and its group selects the action, which is how
        // onContextItemSelected recovers both. Group 6 appears when the item exists; the ringtone
        // entry also needs isPhoneCapable. The download entries depend on the cache record: saved
        // gives delete, queued or downloading gives cancel, and anything else gives the two
        // download choices.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Group 6: show track info
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            // Groups 1 to 4: ringtone, notification sound, alarm sound, share
            if (ringtoneEnabled && isPhoneCapable())
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            // Remote files are downloaded to the audio cache (11 then plays it, 12 only
            // downloads), cancelled while queued or downloading (13) and deleted once there (19)
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // Without a bound cache service, CacheItem.empty() supplies the saved flag and
                // state that pick the entries below.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(audioItem.source) : CacheItem.empty();
                if (cacheItem.saved)
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                else {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    } // populateContextMenu()

    //
    //  Context menu item selection handler
    //

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position, as set in populateContextMenu. NO_POSITION (-1)
        // and unknown groups go to the base class; every handled group returns true.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 6: {
                    // Show track info
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            // Storing the item before showDialog(3) matters, because
                            // onPrepareDialog reads pendingTrackInfoItem to start the fetch.
                            showDialog(3);
                        }
                    }
                }
                    break;
                case 1:
                    // The group number (1, 2 or 3) is passed on as the sound type. When writing
                    // system settings is not yet allowed, the settings screen comes first, and
                    // onActivityResult continues to the storage step afterwards.
                    if (ringtoneEnabled) {
                        // Setting a sound needs WRITE_SETTINGS (API 23 and up) first
                        if (canWriteSystemSettings())
                            requestStoragePermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSystemSettings())
                            requestStoragePermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSystemSettings())
                            requestStoragePermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // A missing playlist or item shows an error toast and no share intent is
                        // started.
                        Intent shareIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(position);
                            if (audioItem != null) {
                                String shareMessage = buildShareText(audioItem);
                                if (shareMessage.length() == 0)
                                    shareMessage = getString(R.string.listening_to,
                                            NowPlayingFormatter.getTitle(this, currentTrackIndex));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                // Groups 14 and 15 both start the selected row through playTrack, as a row tap
                // does.
                case 14:
                case 15: {
                    // Play the selected track
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio239182_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239182");
                }
                break;
                // Pause is sent only when the service is on this playlist and the selected row is
                // its current index; any other row is ignored.
                case 16: {
                    // Pause the selected track if it is the current one
                    if (audioService != null && currentPlaylist != null) {
                        boolean isPlayingCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentPlaylistSelected = isPlayingCurrentPlaylist &&
                                currentPlaylist.isCurrentIndex(position);
                        if (currentPlaylistSelected) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop the selected track if it is the current one
                    if (audioService != null && currentPlaylist != null) {
                        boolean isPlayingCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentPlaylistSelected = isPlayingCurrentPlaylist &&
                                currentPlaylist.isCurrentIndex(position);
                        if (currentPlaylistSelected) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                // Resets the row's stored playback position to 0. Example: for the current track,
                // the service seeks to 0 and the cache position is cleared. For another row the
                // cache position is cleared only if the cache service is bound, and the rows are
                // refreshed only when something was actually reset.
                case 18: {
                    // Reset the selected track to its beginning
                    boolean isPlayingCurrentPlaylist;
                    if (audioService != null && currentPlaylist != null) {
                        isPlayingCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentPlaylistSelected = isPlayingCurrentPlaylist &&
                                currentPlaylist.isCurrentIndex(position);
                        if (currentPlaylistSelected) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setPlaybackPosition(currentPlaylist.getSource(position), 0);
                            isPlayingCurrentPlaylist = true;
                        } else {
                            isPlayingCurrentPlaylist = false;
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(currentPlaylist.getSource(position), 0);
                                isPlayingCurrentPlaylist = true;
                            }
                        }
                        if (isPlayingCurrentPlaylist) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Builds the PLAY intent that should run when the download finishes and wraps it
                // in a PendingIntent. It carries the playlist id, the manager's action prefix, the
                // title and a second PendingIntent that reloads the saved playlist file.
                case 11: {
                    // Download the track and play it when the download is done
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). PendingIntents with the same code and an equal
                            // intent would otherwise be merged or reused. Both are immutable, as
                            // Android 12 and later require a mutability flag.
                            int requestCode = RequestCodes.next();
                            // FLAG_IMMUTABLE exists from API 23, so older releases get no flags.
                            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                            Playlist playlist = currentPlaylist;
                            String trackTitle = audioItem.title;
                            Intent serviceIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID",
                                        playlist.id);
                            serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio239182_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", trackTitle);
                            // Let the service reload the saved playlist
                            Intent loadIntent = Audio239182_PlaylistManager.createLoadIntent(this, "Audio239182_playlist.json");
                            serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                    serviceIntent, flags);
                            if (autoPlayIntent != null) {
                                // A bound cache service takes the request directly. Otherwise a
                                // DOWNLOAD intent carrying the source, AUTOPLAY=true and the
                                // PendingIntent starts the service, which needs no binding.
                                if (audioCacheService != null)
                                    audioCacheService.enqueueDownload(audioItem.source, false, true,
                                            autoPlayIntent);
                                else {
                                    Intent intent = new Intent(
                                            "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getString(R.string.Audio239182_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio239182");
                            }
                            else
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // A plain download without autoplay, sent directly or through a DOWNLOAD intent
                // with AUTOPLAY=false.
                case 12: {
                    // Download the track
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.source);
                            else {
                                Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; no intent is sent when it is not
                // bound.
                case 13: {
                    // Cancel the track download
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.source);
                        }
                    }
                    break;
                }
                // Deletion goes directly to a bound service, or through a DELETE intent carrying
                // the source.
                case 19: {
                    // Delete the cached track
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null)
                                audioCacheService.deleteDownload(audioItem.source);
                            else {
                                Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
            return super.onContextItemSelected(item);
        return true;
    }

    /**
     * The pending values are stored first because the result can arrive much later, through the
     * rationale dialog or the system prompt. The request code is the sound type itself, so
     * onRequestPermissionsResult can map codes 1 to 3 back to a RingtoneManager type.
     */
    private void requestStoragePermission(int soundType, int position)
    {
        // Save the parameters for later retrieval in onRequestPermissionsResult()
        pendingSoundType = soundType;
        pendingTrackPosition = position;

        // Check whether the app already has WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Request permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Uses the stored pendingSoundType as the request code; it
                                        // still equals soundType unless another request replaced
                                        // it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio239182.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    // Any button other than OK, and cancelling the dialog, clear
                                    // both pending values so a later result cannot act on them.
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingSoundType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                pendingSoundType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
                return;
            }
            // No rationale is needed, so the system prompt is shown directly; its answer comes
            // back through onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);

        }
        else {
            // Permission has already been granted
            switch (soundType) {
                // Maps the group code to the RingtoneManager constant: 1 to TYPE_RINGTONE, 2 to
                // TYPE_NOTIFICATION, 3 to TYPE_ALARM. Any other value sets nothing.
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
            // Reset the pending request
            pendingSoundType = -1;
            pendingTrackPosition = -1;
        }
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener buttonClickedListener,
                                   final DialogInterface.OnCancelListener cancelledListener)
    {
        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
        confirmDialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickedListener)
                .setNegativeButton(android.R.string.cancel, buttonClickedListener)
                .setOnCancelListener(cancelledListener);
        AlertDialog confirmDialog = confirmDialogBuilder.create();
        confirmDialog.show();
    } // showConfirmDialog()

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // grantResults can be empty when the request is interrupted, so the length is checked
        // before reading. The pending values are cleared after every code, including ones passed
        // to the base class.
        switch (requestCode) {
            case 1:
                // If the permission request is granted, resume setting the sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the saved parameters
        pendingSoundType = -1;
        pendingTrackPosition = -1;
    } // onRequestPermissionsResult()

    /**
     * OK opens the system screen that grants WRITE_SETTINGS for the app's package, with request
     * code 50. onActivityResult then checks the permission again and continues to the storage
     * step.
     */
    private void requestWriteSettingsPermission(int soundType, int position)
    {
        // Save the parameters for later retrieval in onActivityResult()
        pendingSoundType = soundType;
        pendingTrackPosition = position;

        // Show a confirmation dialog
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.example.dev18.hebrewaudiobible"));
                                startActivityForResult(intent, 50);
                            }
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingTrackPosition = -1;
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingSoundType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    } // requestWriteSettingsPermission()

    /**
     * Before API 23 no separate grant is needed, so this returns true.
     */
    private boolean canWriteSystemSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    } // canWriteSystemSettings()

    /**
     * The fields are cleared first so a second result for the same fetch finds nothing pending.
     * The dialog work is posted to the handler so it runs on its thread whichever thread delivered
     * the metadata.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    // A reference comparison: the fallback branch runs for null and for the very
                    // object StreamMetadata.empty() returns.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: title "T" with song title "S" becomes "T", a blank line, then
                        // "S". An empty song title leaves just "T".
                        if (streamMetadata.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator +
                                    streamMetadata.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;
                        // A non-zero streamStatus reads as online. The listener, peak, maximum and
                        // bitrate lines follow, each separated by the platform line separator.
                        trackInfoShoutcast = getString(streamMetadata.streamStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        streamMetadata.currentListeners, streamMetadata.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Live streams carry no artist, album or year here, so those sections stay
                    // hidden in dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether the source differs from the last URL
                    // whose fetch reported a non-status error.
                    boolean newValue = isNewTrackInfo(audioItem.source);
                    if (newValue)
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    // True unless the URL is the one whose metadata last failed to load
    private boolean isNewTrackInfo(String audioUrl)
    {
        // A null URL counts as not new. Example: with lastBadTrackInfoUrl "u", the source "u"
        // gives false and any other source gives true.
        return (audioUrl != null &&
                (lastBadTrackInfoUrl == null || !audioUrl.equals(lastBadTrackInfoUrl)));
    }

    //
    //  Dialog support: 2 is the track info dialog, 3 the loading progress dialog
    //

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once and reused until removeDialog. Dialog 2 shows the
        // track-info layout and clears showingTrackInfo on OK or cancel. Dialog 3 is an
        // indeterminate progress dialog whose cancel also cancels the running fetch.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // A new view is inflated whenever the dialog is created, and trackInfoView is
                // replaced with it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this);
                infoDialogBuilder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                dialog = infoDialogBuilder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Only an active task is cancelled and the dialog removed; without a task
                        // the cancel just closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
     * Blanks the track-info fields before a fetch's result fills them.
     */
    void resetTrackInfoFields()
    {
        // Blanking every field first means a result that sets only some of them cannot show values
        // left from an earlier track.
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
    void hideTrackInfoLoading()
    {
        // The artist, album and year are copied onto the item so that buildShareText can include
        // them later. They must be set before this call; ShowTrackInfoFallback calls it right
        // after the reset, so its item receives empty strings.
        if (pendingTrackInfoItem != null) {
            pendingTrackInfoItem.artist = trackInfoArtist;
            pendingTrackInfoItem.album = trackInfoAlbum;
            pendingTrackInfoItem.year = trackInfoYear;
        }
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void refreshTrackInfoViews()
    {
        // Does nothing unless showingTrackInfo is true and the dialog view exists. The title is
        // always shown, with track_has_no_title for empty text, while each other section shows its
        // heading, rule and text only when its field is non-empty and hides all three otherwise.
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    textView.setText(trackInfoTitle);
                else
                    textView.setText(getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                // Posted so the scroll runs after the description text has been
                                // laid out; scrolling earlier could be clamped to the old content
                                // height.
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            }
            else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dialog 2 is refilled from the fields each time it appears. Dialog 3 starts the fetch for
     * pendingTrackInfoItem: stream metadata for a live stream whose URL is not the last bad one,
     * an asset read for asset items, and a file read otherwise. Each path returns after starting
     * its task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            refreshTrackInfoViews();
        }
        else if (id == 3) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Get metadata from a live stream
                    if (isNewTrackInfo(audioItem.source)) {
                        // The item is stored again so the callbacks and onSaveInstanceState see it
                        // while the task runs.
                        pendingTrackInfoItem = audioItem;
                        MetadataFetchTask.ResultListener streamListener = new TrackInfoLoadCallback(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(streamListener);
                        trackInfoTask = task;
                        task.execute(new String[] {audioItem.source});
                        return;
                    }
                    // A live stream whose last fetch failed opens the dialog at once with empty
                    // metadata, showing just the title and description.
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }

                // Read the track info from an asset or from the track's URI
                pendingTrackInfoItem = audioItem;
                MetadataCallback trackListener = new TrackMetadataCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackListener);
                    trackInfoTask = assetTask;
                    try {
                        String trackFilename = audioItem.source;
                        String audioFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                        // Example: folder "audio" and file "a.mp3" give "audio/a.mp3", while a
                        // null or empty folder uses "a.mp3" alone.
                        String assetPath = (audioFolder != null && !"".equals(audioFolder) ?
                                audioFolder + "/" + trackFilename : trackFilename);
                        // openFd throws IOException when the asset is missing or stored compressed
                        // in the package.
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (final IOException ioException) {
                        // If the asset can't be opened, the dialog still opens with the title and
                        // description. The progress dialog does not stay up.
                        ioException.printStackTrace();
                        if (handler != null)
                            handler.post(new ShowTrackInfoFallback(this, audioItem));
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is read from its source
                // string.
                FileInfoTask fileTask = new FileInfoTask(trackListener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[] {audioItem.source});
                return;
            }

            // No audio item to query
            if (handler != null) {
                // Posted to the handler so the progress dialog is removed and the error toast
                // shown after the dialog has finished preparing.
                handler.post(new UnableToGetTrackInfoRunnable(this));
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    } // onPrepareDialog()

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50: returning from the WRITE_SETTINGS screen
        if (requestCode == 50) {
            // Back from the system settings screen with the grant in place, the flow continues to
            // the storage permission using the stored group and row. Without the grant the request
            // is dropped.
            if (canWriteSystemSettings()) {
                if (pendingSoundType != -1 && pendingTrackPosition != -1)
                    requestStoragePermission(pendingSoundType, pendingTrackPosition);
            }
            else {
                // Reset the saved parameters
                pendingSoundType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult()

    /**
     * A null TelephonyManager counts as phone capable; only PHONE_TYPE_NONE blocks ringtones.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    } // isPhoneCapable()

    /**
     * Here soundType is a RingtoneManager constant, not the group code. Each check that fails
     * shows its own toast: external storage mounted, a playlist, a valid item, not a live stream,
     * and a phone for ringtones. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setAsSound(int position, int soundType)
    {
        // Get the external storage state
        String state = Environment.getExternalStorageState();

        // Ensure external storage is mounted
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (currentPlaylist != null) {
                AudioItem audioItem = (currentPlaylist.isValidIndex(position) ?
                        currentPlaylist.getItem(position) : null);
                if (audioItem != null) {
                    // A live stream can't be used as a sound
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Notification and alarm sounds pass this check without a phone; only
                    // TYPE_RINGTONE asks isPhoneCapable.
                    if (soundType != RingtoneManager.TYPE_RINGTONE || isPhoneCapable()) {
                        // Start the service that sets the sound for the selected track
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
                    }
                    else {
                        // The device has no phone, so a ringtone can't be set
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
        }
        else
            // Unable to set the sound because external storage is not available
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                    .show();
    } // setAsSound()

    /**
     * Only the three RingtoneManager types are accepted. setAsSound passes only the values mapped
     * from groups 1 to 3, so the exception path is not reached from this screen.
     */
    private String getSoundTypeName(int soundType)
    {
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * A non-empty result is wrapped in the listening_to string. A null item, or one with no title
     * and no URI, gives empty text.
     */
    private String buildShareText(AudioItem audioItem)
    {
        String audioTitle = "";
        if (audioItem != null) {
            // Add the album and artist and year if they are present
            if (audioItem.title != null && audioItem.title.length() > 0) {
                audioTitle = audioItem.title;
                boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
                boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
                boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);
                // Example: title "T" with album "A" and year "Y" but no artist gives "T (A, Y)";
                // artist "R" alone gives "T (R)". The parentheses appear only when at least one of
                // the three is present.
                if (hasAlbum || hasArtist || hasYear) {
                    audioTitle += " (";
                    if (hasAlbum) {
                        audioTitle += audioItem.album;
                        if (hasArtist) {
                            audioTitle += ", " + audioItem.artist;
                        }
                        if (hasYear) {
                            audioTitle += ", " + audioItem.year;
                        }
                    }
                    else if (hasArtist) {
                        audioTitle += audioItem.artist;
                        if (hasYear) {
                            audioTitle += ", " + audioItem.year;
                        }
                    }
                    else if (hasYear) {
                        audioTitle += audioItem.year;
                    }
                    audioTitle += ")";
                }
                // A URL source is appended after a space. Asset or file sources are left out when
                // there is a title.
                if (audioItem.isUrl()) {
                    if (audioTitle.length() > 0)
                        audioTitle += " ";
                    audioTitle += audioItem.source;
                }
            }
            else {
                // Without a title the source alone is used, and it is still wrapped in
                // listening_to by the return below.
                if (audioItem.source != null && audioItem.source.length() > 0) {
                    audioTitle = audioItem.source;
                }
            }
        }
        return audioTitle.length() > 0 ? getString(R.string.listening_to, audioTitle) : "";
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int clickedViewId = view.getId();
            // The service receives currentPlaylist and a PLAY intent for its current index (0 with
            // no playlist), so this button resumes from the selected row.
            if (clickedViewId == R.id.play) {
                if (audioService != null) {
                    // Send the current playlist to the service, then a play request
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                            (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getString(R.string.Audio239182_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239182");
                }
            }
            else if (clickedViewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (clickedViewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (clickedViewId == R.id.prev) {
                // When the service is on this playlist, it moves to the previous track itself.
                // Otherwise only the playlist's selection moves back, nothing plays, and the rows
                // are redrawn to show the new current row.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (currentPlaylist != null) {
                    // Not playing this playlist, so just move its selection back
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (clickedViewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (clickedViewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored preference, not on
                // the icon shown.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (clickedViewId == R.id.indicator_repeat) {
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // announcing the new mode.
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
                }
            }
        }
    } // onClick()

    /**
     * Expands the refresh item's action view to show progress. With no menu item yet, the request
     * is remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    } // showRefreshAction()

    /**
     * Clearing startProgressWhenReady also cancels a progress request that was still waiting for
     * the menu.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    } // hideRefreshAction()

    /**
     * The seek bar is looked up again on every call. The controls are live only while the service
     * plays this playlist; otherwise they reset to the no-track state, the blinking stops and the
     * rows are redrawn.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when its view is not cached yet or the status is
                    // null or no_track, so text already set, such as an ERROR broadcast message,
                    // stays on screen.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int newPosition = audioService.getCurrentPosition();
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormatter.format(newPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1)
                        setTotalTime(TimeFormatter.format(totalDuration));
                    else
                        setTotalTime("0:00");
                    // While playing, keep the progress updated
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);
                // The listener is attached only while the service is on this playlist. It seeks
                // only for user drags, checks the playlist again at drag time, and updates the
                // time label even when that check fails.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar,
                                                  final int progress,
                                                  final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Without a service on this playlist, the seek bar cannot be dragged.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    } // updatePlaybackUi()

    //  Request the saved playlist be loaded if it is no older than maxAge
    private void loadPlaylist(long maxAge)
    {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
        // second of these leads to expandPlaylist.
        Intent serviceIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239182.PlaylistManager.action.LOAD",
                null, this, Audio239182_PlaylistManager.class);
        serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239182_playlist.json");
        serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239182.PlaylistManager.action.SAVE",
                null, this, Audio239182_PlaylistManager.class);
        serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239182_playlist.json");
        // The playlist is handed to the manager's static slot before the SAVE intent starts, so
        // the service finds it when it runs.
        Audio239182_PlaylistManager.setPlaylist(currentPlaylist);
        startService(serviceIntent);
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A playing service counts only when it is on this playlist, so exactly one of play and
        // pause is visible, and play is shown while another playlist plays.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            // noinspection CastToConcreteClass
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            // noinspection CastToConcreteClass
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // noinspection CastToConcreteClass
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SEQUENTIAL resets the shuffle drawable and dims it with the secondary color. SHUFFLE
            // only recolors it with the primary color.
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // noinspection CastToConcreteClass
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ALL_TRACKS uses the same drawable as OFF and is told apart only by color. The
                // theme color set first is replaced by the primary-color filter on the next line.
                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and reused for every later message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(final String totalTime)
    {
        if (totalTimeView == null)
            // noinspection CastToConcreteClass
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setCurrentTime(final String currentTime)
    {
        if (currentTimeView == null)
            // noinspection CastToConcreteClass
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTrackTitle(final String trackTitle)
    {
        // statusText is recorded even when the title view cannot be found, so saved state and
        // later comparisons still see the latest text.
        statusText = trackTitle;
        if (trackTitleView == null)
            // noinspection CastToConcreteClass
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    // Stop blinking and leave the current time visible
    private void stopTitleBlink()
    {
        // Without a current-time view the blinker is left as it is.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // True only when the cache service is bound, the name is non-empty and a file exists at
        // the path the cache service gives for it.
        return (audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getPath(fileName)).exists());
    }

    // Hand the playlist to the audio service, keeping the track the service is on selected
    private void syncServicePlaylist(Playlist playlist)
    {
        // Keeps the service on the same track when a reloaded or expanded copy replaces its
        // playlist. If the service holds a different playlist, this returns without handing
        // anything over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When isIdenticalTo reports a match, the index is left as it is and only the
                // player state is copied.
                if (!servicePlaylist.isIdenticalTo(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;
                    // The service's index is kept if its item matches what the service is playing.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by source. Example: index 4 holds Y while X plays, and X sits at 6
                    // in the new list, so the index becomes 6.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = playlist.indexOfSource(currentItem.source);
                        }
                        else
                            trackIndex = -1;
                    }
                    // An index of -1, or one out of range for the new list, leaves the new list's
                    // current index unchanged.
                    if (playlist.isValidIndex(trackIndex))
                        playlist.setCurrentIndex(trackIndex);
                }
                // The service's player state is copied so saveListState stores the real state from
                // the new list.
                playlist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Reconciles the cache records of every track with the files on disk and with what the service
     * is playing. It returns true when any record changed so the rows get redrawn. It reads the
     * activity through its activity field, so that field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio239182 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] unused) {
            // This runs on a background thread and reads the activity's playlist and services
            // directly, without copying them.
            Playlist playlist = activity.currentPlaylist;
            boolean result = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Cleanup off makes every saved record count as missing; pre-caching on restarts
                // queued downloads.
                boolean allowCleanup = CacheSettings.isEnabled();
                boolean allowPreCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist =
                            activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Against another playlist, the playing item is AudioItem.empty(), and the
                    // current-track branches below are also guarded by isPlayingCurrentPlaylist.
                    AudioItem playingAudioItem = (isPlayingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.source;
                            boolean isCurrentTrack = audioItem.isSameItem(playingAudioItem);
                            if (activity.audioCacheService.isLoaded(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                // A record marked complete is cleared when its file is gone or
                                // cleanup is off. A finished download is marked complete if its
                                // file exists, and otherwise reset to READY.
                                if (cacheItem.saved) {
                                    // The cached file must still exist
                                    if (!(allowCleanup && activity.isCachedFileAvailable(audioUri))) {
                                        activity.audioCacheService.setSaved(audioUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCleanup && activity.isCachedFileAvailable(audioUri))
                                        activity.audioCacheService.setSaved(audioUri, true);
                                    else
                                        // The downloaded file no longer exists.  Reset its status
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.READY);
                                    result = true;
                                }
                                // The state comes from the cacheItem fetched at the top of this
                                // iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued, downloadable, non-live track is handed back to the
                                // downloader when pre-caching is on.
                                if (allowPreCache && state == CacheItem.CacheState.QUEUED) {
                                    // The track is in the download queue
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.download(audioItem.source);
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingCurrentPlaylist || !isCurrentTrack)) {
                                    // The track is no longer playing
                                    activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused. In any other service state the
                            // loop skips it without counting a change.
                            if (isPlayingCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(audioUri,
                                                CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(audioUri,
                                                CacheItem.CacheState.PLAYING);
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the saved and downloaded reconciliation runs;
                    // playback states are left untouched.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.source;
                            if (activity.audioCacheService.isLoaded(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                if (cacheItem.saved) {
                                    if (allowCleanup && activity.isCachedFileAvailable(audioUri))
                                        continue;
                                    activity.audioCacheService.setSaved(audioUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (allowCleanup && activity.isCachedFileAvailable(audioUri))
                                        activity.audioCacheService.setSaved(audioUri, true);
                                    else
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.READY);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The Boolean result becomes the onPostExecute argument.
            return new Boolean(result);
        } // doInBackground()

        @Override
        protected final void onPostExecute(final Object result) {
            // The rows are redrawn only when the loop reported a change and the recycler view
            // exists.
            boolean updatePlaylistView = (Boolean) result;
            if (!isCancelled() && updatePlaylistView && activity.recyclerView != null) {
                // The playlist needs to be refreshed to show the status
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        } // onPostExecute()
    }

    /**
     * Every broadcast is ignored unless the service is on this screen's playlist, error messages
     * included.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Ignore broadcasts that don't concern this activity's playlist
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName =
                        intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws for any
                // other string.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the progress to 0:00 before the track starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the progress and buttons and blanks the title, unless it
                    // already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing runs updatePlaybackUi, which sets the duration and restarts the
                    // once-a-second progressUpdater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so the playing row's indicator
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Set the position to the new position
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int newPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);

                    // Update the seek bar
                    seekBar.setProgress(newPosition);
                    // Update track time
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. Non-empty text arriving while the service is stopped
                // and the title already shows something other than no_track blanks the title
                // instead.
                String nowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                else
                    nowPlayingText = getString(R.string.no_track);
                setTrackTitle(nowPlayingText);
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                // The message goes through setTrackTitle, so updatePlaybackUi keeps it until the
                // title becomes no_track or empty.
                String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Every cache broadcast redraws all rows, since each row shows its track's cache
            // state.
            if (recyclerView != null && recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    //
    //  Services
    //

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service object from the binder. The service's playlist is then reconciled with
        // this one: an empty service gets currentPlaylist, the same playlist is adopted from the
        // service, and a different playlist is left alone. After that a pending autoplay or
        // refresh is started and the mode icons are set.
        @Override
        public final void onServiceConnected(final ComponentName componentName,
                                                    final IBinder service)
        {
            // Get the audio service object
            audioService = ((AudioService) ((ServiceBinder) service).serviceReference.get());
            // The service object comes from serviceReference.get(), so the null checks below also
            // cover an empty reference.
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null)
                    titleBlinker.start();
            }

            // Make sure this activity and the audio service use the same playlist
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with no tracks counts as none and is replaced.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist loaded in the service.  Give it the current playlist
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                else {
                    boolean samePlaylist = (currentPlaylist.isSamePlaylist(servicePlaylist));
                    if (samePlaylist) {
                        // Use the service playlist
                        currentPlaylist = servicePlaylist;
                        // From here on the activity and the service share one playlist object, so
                        // the adapter is switched to it as well.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        // Send new playlist to adapter
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Start playing a requested track
                if (autoPlayTrackIndex >= 0) {
                    // As in updateAdapter, the requested track plays only when the service is
                    // stopped, or paused on another playlist. The request is then cleared.
                    if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    pendingPlaylistRefresh = false;
                }
                else if (pendingPlaylistRefresh) {
                    // Starts track 0 and clears the flag; this path does not check the service's
                    // state first.
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // Set the correct shuffle and repeat mode icons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // audioService is kept, so playTrack sees serviceBound false and binds again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder)
        {
            // Get the audio cache service object
            AudioCacheService audioCacheService =
                    ((AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get());
            // Stored on the activity, which context menus, CacheSyncTask and isCachedFileAvailable
            // read.
            Audio239182.this.audioCacheService = audioCacheService;
            cacheServiceBound = true;
            // The current file is set before mergeAndDeleteCache runs with this screen's file
            // name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio239182_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            pendingTrackInfoLoader = null;
        }
    };

    //
    //  Broadcast receivers
    //

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Loaded and expanded playlists replace currentPlaylist, keep the stored modes, are
            // synced to the service and shown. A loaded one is also saved again, an expanded one
            // clears the refresh progress, and NOT_LOADED starts an expansion.
            String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239182.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The saved playlist has been loaded.  Use it, keeping the stored repeat
                // and shuffle modes, and pass it to the service if the service isn't
                // playing another playlist.
                Playlist savedPlaylist;
                // Computed before currentPlaylist is replaced, because it compares the service
                // against the old list. The service is updated only when it has no playlist or
                // holds this same one.
                boolean updateServicePlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

                // The modes are read from preferences first, so the loaded copy cannot override
                // the user's current choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                savedPlaylist = Audio239182_PlaylistManager.getPlaylist();
                if (savedPlaylist != null) {
                    currentPlaylist = savedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list is written back through the manager right away.
                    savePlaylist();

                    // Update the audio service playlist if appropriate
                    if (updateServicePlaylist) {
                        // This second hand-over repeats what syncServicePlaylist did, but it runs
                        // even when that method returned early.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    // Show the playback controls
                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There was no saved playlist.  Start playlist expansion now.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239182.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist has been expanded.  Replace the current playlist with the
                // expanded one, keeping the stored repeat and shuffle modes.
                Playlist savedPlaylist;
                // Same replacement as PLAYLIST_LOADED, without the save (the manager saved after
                // expanding) and without the UI refresh. The refresh progress is hidden whether or
                // not a playlist arrived.
                boolean updateServicePlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                savedPlaylist = Audio239182_PlaylistManager.getPlaylist();
                if (savedPlaylist != null) {
                    currentPlaylist = savedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Update the audio service playlist if appropriate
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239182.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239182.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra is ignored, and valueOf throws for a name that is not a
                // PlaylistStatus. Only ERROR_EXPANDING changes anything: it hides the refresh
                // progress.
                String status = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Both ringtone results are received and produce no visible change.
            String action = intent.getAction();
            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Delivers stream metadata to showTrackInfo. On an error coded as ERROR_NOT_SHOUTCAST or
     * ERROR_NO_STATUS_PAGE it records the URL in lastBadTrackInfoUrl, so the next request for that
     * source opens the dialog without fetching. Other error codes record nothing.
     */
    static final class TrackInfoLoadCallback implements MetadataFetchTask.ResultListener {
        final Audio239182 activity;
        final AudioItem item;
        TrackInfoLoadCallback(Audio239182 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onSuccess(StreamMetadata streamMetadata) {
            activity.showTrackInfo(item, streamMetadata);
        }

        @Override
        public final void onError(String url, int errorCode) {
            if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
                activity.lastBadTrackInfoUrl = url;
            }
        }
    }

    /**
     * Fills the track-info fields from file or asset tags and opens dialog 2. A null result leaves
     * artist, album and year empty, and the item's own title and description are always used.
     */
    static final class TrackMetadataCallback implements MetadataCallback {
        final Audio239182 activity;
        final AudioItem item;
        TrackMetadataCallback(Audio239182 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata metadata) {
            activity.removeDialog(3);
            activity.resetTrackInfoFields();
            activity.trackInfoTitle = item.title;
            if (metadata != null) {
                activity.trackInfoArtist = metadata.artist;
                activity.trackInfoAlbum = metadata.album;
                activity.trackInfoYear = metadata.year;
            }else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // Runs before showingTrackInfo is set, so it updates only a dialog that is already
            // showing; showDialog below refreshes the views again through onPrepareDialog.
            activity.refreshTrackInfoViews();
            activity.showingTrackInfo = true;
            // Called after the tags are filled, so the pending item keeps the artist, album and
            // year for buildShareText.
            activity.hideTrackInfoLoading();
            activity.showDialog(2);
            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Used when the asset cannot be opened: it removes the progress dialog and shows dialog 2 with
     * only the item's title and description.
     */
    static final class ShowTrackInfoFallback implements Runnable {
        final Audio239182 activity;
        final AudioItem item;
        ShowTrackInfoFallback(Audio239182 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.resetTrackInfoFields();
            // Runs right after the reset, so the pending item receives empty artist, album and
            // year.
            activity.hideTrackInfoLoading();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;

            activity.refreshTrackInfoViews();

            activity.showingTrackInfo = true;
            activity.showDialog(2);
            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Removes the progress dialog and shows unable_to_get_track_info when there was no item to
     * query.
     */
    final class UnableToGetTrackInfoRunnable implements Runnable {
        final Audio239182 activity;
        UnableToGetTrackInfoRunnable(Audio239182 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
