/*
 * Runs a screen that plays an audio playlist: it builds a playlist or obtains one, shows it in a
 * RecyclerView, and sends playback commands to a bound AudioService as start intents. It listens
 * for the service's local broadcasts and updates the seek bar, the time labels, the title and the
 * play/pause buttons from them. A playlist manager service loads, expands and saves expandable
 * playlists and reports back by broadcast. A bound cache service downloads, cancels, deletes and
 * tracks cached copies of tracks, and each of its broadcasts redraws the rows. Context-menu
 * actions can also set a track as ringtone, notification or alarm sound after write-settings and
 * storage-permission steps, or open a track-info dialog that background fetches fill. Services are
 * bound and receivers registered in onStart and released in onStop, so broadcasts reach the screen
 * only while it is started.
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
 * The activity is the click listener for the playback buttons and the context-menu and item-click
 * listener for the PlaylistAdapter rows. Every action is therefore dispatched from this one class,
 * by view id, menu group id or row position.
 */
public class Audio239902
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean enabledByDefault = true;
    /**
     * Static, so it is shared by every instance of this class. checkActivityState passes it this
     * activity and the string "none".
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();
    /**
     * The last background color other than -1 that applyColors painted onto the music controls
     * layout.
     */
    private int controlsBackground;
    /**
     * The text last given to setNowPlayingText. It is saved across recreation and compared with
     * the no_track string to decide whether the title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Taken from the service binder in onServiceConnected and set back to null in onDestroy.
     * Nearly every playback path checks it for null, because clicks and broadcasts can arrive
     * before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the result of bindService for the cache service and is set to true again on
     * connection. It stops onStart from binding a second time and lets onStop unbind only when a
     * binding was made.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection completes. Download and delete actions then fall back to
     * start intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A background reconciliation of cache states. onStop cancels it and clears this field so that
     * no result is delivered to a stopped screen.
     */
    private RefreshTask refreshTask;
    /**
     * The content view of dialog 2, inflated in onCreateDialog. refreshTrackInfoViews fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The vertical scroll offset of the info dialog's scroll view. It is saved with the instance
     * and reapplied by a posted scrollTo after the description is set.
     */
    int trackInfoScrollY;
    /**
     * The texts shown by the track-info dialog. showStreamTrackInfo or the fetch callbacks set
     * them, they are saved across recreation, and an empty or null value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched. If it is non-null in saved state, a fetch was
     * under way, and onCreate then asks the manager for a playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The fetch that is running for dialog 3. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNewHtml. A live stream whose source equals this value skips the metadata fetch and
     * shows empty stream metadata instead. It is kept in the instance state under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track type and file resource arrays call for the manager service to expand the
     * playlist. It selects the loading path in onCreate, the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * A one-shot request to play track 0 once both the service and the playlist are ready.
     * onServiceConnected or refreshAdapter clears it after use, and autoPlayTrack takes precedence
     * over it.
     */
    private boolean playFromStart;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * The playlist rows. playTrack reads items back through its PlaylistAdapter by position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when the menu has not been created yet or has no refresh
     * item. showRefresh and hideRefresh expand and collapse it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefresh call made before refreshItem existed, so that onCreateOptionsMenu
     * can start the progress once the menu is built. It is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether the options menu keeps the refresh item. It is set for expandable playlists,
     * because only those are rebuilt by expandPlaylist.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is showing. The dialog's OK button and its cancel both clear it, and
     * refreshTrackInfoViews does nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the rows. After onServiceConnected or syncPlayerPlaylist it can be the
     * same object the service plays, so changes made here reach the player.
     */
    private Playlist currentPlaylist;
    /**
     * The index handed to NowPlayingFormatter.getTitle to build share text when nothing else
     * produced any. It starts at -1.
     */
    int currentIndex = -1;
    @SuppressWarnings("unused")
    private TrackInfoLoader trackInfoLoader;
    /**
     * The sound type waiting on a permission (1 ringtone, 2 notification, 3 alarm), with
     * pendingTrack holding the row index, and -1 meaning none. Both are saved in the instance
     * state so that a result arriving after recreation still knows its track.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast. Each new message replaces the text of this one instead
     * of creating another Toast.
     */
    private Toast toast = null;
    /**
     * The active tint for the controls' icons and texts. It keeps this starting value when the
     * theme has no toolbar_theme attribute and no color is passed to applyThemeColors.
     */
    private int toolbarColor = -536870913;
    /**
     * The inactive tint that the shuffle and repeat icons use while their mode is off. It equals
     * toolbarColor unless the theme supplies an inactive color.
     */
    private int toolbarTintColor = -536870913;

    // Buttons, etc. for playback controls
    private SeekBar seekBar;
    /**
     * Looked up lazily by the setters. onStop clears trackTitle and seekBar so that they are found
     * again, and updatePlaybackUi looks the seek bar up again on every call.
     */
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // State of the binding to AudioService
    private boolean serviceBound = false;
    /**
     * True from bindService until the connection completes. It keeps onStart from binding twice,
     * and onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean bindingPending = false;

    // Options for what to do with items on the pop-up context menu
    private boolean ringtoneEnabled = false;
    /**
     * Together with ringtoneEnabled, these decide which context-menu entries populateContextMenu
     * adds. onContextItemSelected checks them again before acting.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays as an action button or is
     * removed.
     */
    private boolean shareVisible = true;

    /**
     * The visibility the blink runnable applies on its next tick. It flips on every tick.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity. Fetch callbacks post dialog work through
     * it.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation captured in onCreate. It stays -1 when no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * The track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It
     * is used once, by whichever of onServiceConnected or refreshAdapter first sees both the
     * service and a playlist, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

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
        return getString(R.string.Audio239902_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The superclass call comes first because it calls setContentLayout; the findViewById
        // lookups below need that content view.
        super.onCreate(savedInstanceState);

        // Every receiver registered in onStart goes through this local manager, so only broadcasts
        // from inside this app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239902_activity_title);

        // Configure GUI
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the controls layout on the first inflate. A later lookup by this
        // id can then return a view that is not a stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View controlsLayout = stub.inflate();
            if (controlsLayout == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons are wired to this activity's onClick, which dispatches on view id. A button
        // missing from the layout is skipped.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that changes to the adapter's contents do not change the recycler's
        // own size, so item changes do not relayout it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        // The keys read here must match the ones written in onSaveInstanceState. The restored
        // values then override the defaults set by field initializers.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item in the bundle means a track-info fetch was running when the activity
            // was destroyed.
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored at once so that it shows before the service binds and sends a
            // fresh state.
            if (statusText != null) {
                setNowPlayingText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 is the default, meaning no sound permission was pending.
            pendingRequest = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Without the extra, autoPlayTrack stays -1 and nothing plays automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFromStart = false;

        // Get playlist
        if (!Audio239902_PlaylistManager.isActive(this)) {
            // The manager is not running. Expandable lists are loaded by the manager service from
            // the saved file; others are built here from the track resource arrays.
            playlistIsExpandable = Playlist.isExpandable(this,
                                                         R.array.Audio239902_track_types,
                                                         R.array.Audio239902_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The value becomes MAX_AGE_MILLISECS for the manager's LOAD action. It is 0 when
                // the info dialog was showing or being fetched; otherwise a saved playlist up to
                // DateUtils.DAY_IN_MILLIS old (86,400,000 ms, one day) is asked for.
                requestPlaylistLoad((showingTrackInfo || gettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);

            } else {
                // A non-expandable playlist is built at once from the four track resource arrays.
                // Its id string lets later isSamePlaylist checks recognise it in the service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio239902/playlist_351664_214224_239902";
                Playlist.PlaylistExpander resources = expander
                    .addTracks(this,
                       R.array.Audio239902_track_files,
                       R.array.Audio239902_track_titles,
                       R.array.Audio239902_track_descriptions,
                       R.array.Audio239902_track_types);
                // The modes come from the saved preferences, so the new playlist matches the
                // shuffle and repeat icons.
                resources.loadMode = Playlist.LoadMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClass = getClass().getName();
                currentPlaylist = resources.build();
                refreshAdapter();
            }

        } else {
            // While the manager is active, its static playlist is reused. It may still be null
            // during a load, in which case the rows appear when the PLAYLIST_LOADED broadcast
            // arrives.
            currentPlaylist = Audio239902_PlaylistManager.getPlaylist();
            if (currentPlaylist != null) refreshAdapter();
            // On a fresh start the expandable check is run again. After recreation, the values
            // restored from the bundle stand.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                                                             R.array.Audio239902_track_types,
                                                             R.array.Audio239902_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // If the manager is still loading or expanding, the spinner is shown now, or deferred
            // until the refresh item exists.
            if (Audio239902_PlaylistManager.isLoadingOrExpanding(this))
                showRefresh();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // Remember the initial rotation of the display
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColors to take the active color from the toolbar theme.
        applyThemeColors(-1);

    }

    /**
     * Takes the active tint from the theme's toolbar colors when color is -1, and uses color
     * itself otherwise. It then derives the inactive tint. Play, pause, previous, next, the track
     * title and both time labels get the active tint; shuffle and repeat get the inactive one
     * until updateShuffleIcon or updateRepeatIcon recolors them for their mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int toolbarThemeAttribute = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttribute != 0) {
                toolbarColor = ThemeUtils.getActiveColor(
                    ThemeUtils.getToolbarColors(this,
                                                   toolbarThemeAttribute));
            }
        } else {
            toolbarColor = color;
        }
        // When the theme has no toolbar_theme attribute, the inactive tint stays equal to the
        // active one, so shuffle and repeat look the same whether on or off.
        toolbarTintColor = toolbarColor;
        // The attribute is looked up again because the first lookup only ran in the -1 branch.
        final int toolbarThemeAttribute = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttribute != 0) {
            toolbarTintColor = ThemeUtils.getInactiveColor(
                ThemeUtils.getToolbarColors(this, toolbarThemeAttribute),
                toolbarColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(toolbarColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(toolbarColor);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackground = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackground);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Always returns "audio_event", built by lowercasing "Audio".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Read again on every start, so a preference changed on another screen applies when this
        // one returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Make sure the audio player is available
        if (!serviceBound && !bindingPending) {
            // Set before bindService so that a second onStart before the connection arrives does
            // not bind again.
            bindingPending = true;
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null,
                                       this, AudioService.class);
            // The player type extra is 0 on this bind; onClick and context item 11 also send 0.
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Make sure we are listening for state change messages
        if (audioServiceReceiver == null) {
            // The receiver is created only while the field is null. onStop unregisters it and sets
            // the field back to null, so each start registers it exactly once.
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts,
            // which PlaylistManagerReceiver handles.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // Holds whether the binding was made. If bindService fails, the flag stays false and
            // the next onStart tries again.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            // The cache service's status, downloaded, deleted and loaded broadcasts all just
            // redraw the rows through AudioCacheServiceReceiver.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Before the service connects this shows the idle state. onServiceConnected calls it again
        // once audioService is set.
        updatePlaybackUi();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio239902_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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

        // Remember the current list position
        savePosition();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding.
        if (playlistIsExpandable && currentPlaylist != null && !Audio239902_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Unbinds even while the binding is only pending, because bindService already registered
        // the connection. Both flags are reset so that onStart binds again.
        if (serviceBound || bindingPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingPending = false;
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
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so that the next onStart and the setters look these views up again.
        trackTitle = null;
        seekBar = null;

        // Stopping the timer ends the toggling of the time label while the screen is not visible.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Collapses the spinner and clears startProgressWhenActionReady, so a later menu creation
        // does not start it again.
        hideRefresh();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingRequest);
        outState.putInt("PendingPermissionTrack", pendingTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Receives the AudioService binding. On connection it reconciles this screen's playlist with
     * the one the player holds, then performs any one-shot auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder. Its weak reference may already be empty, which
            // is why audioService is checked for null below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes the controls now that audioService is set, before the playlist handover
            // below.
            updatePlaybackUi();
            // Paused on this playlist: the blink timer starts, so the current-time label flashes.
            if ((audioService != null) && isPlayingPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (currentPlaylist != null) {
                if (audioService != null) {
                    // If the player already holds a matching playlist, use it as our current playlist;
                    // otherwise hand ours to the player.
                    Playlist newPlaylist = audioService.getPlaylist();
                    // An absent or empty playlist in the player is replaced with ours. A non-empty
                    // one that is the same playlist is adopted, so both sides share one object. A
                    // non-empty different playlist is left untouched on both sides.
                    if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
                        if (currentPlaylist.isSamePlaylist(newPlaylist)) {
                            currentPlaylist = newPlaylist;
                            // Resets the start position and turns off resume, so the next play
                            // starts the track from the beginning.
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(newPlaylist);
                        }
                    } else {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                    }
                    // autoPlayTrack wins over playFromStart, and both are one-shot and cleared
                    // once used. autoPlayTrack never interrupts this playlist, as in refreshAdapter;
                    // a player stopped or paused on another playlist gets ours from playTrack.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused()
                                && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        playFromStart = false;
                    } else if (playFromStart) {
                        playTrack(0);
                        playFromStart = false;
                    }
                }
            }
            // The icons are refreshed from the saved preferences on every connection.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Applies the player's broadcasts to the controls. Every broadcast is ignored unless the
     * service is playing this screen's playlist, which also covers the time before the service
     * connects.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to name an AudioService.PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                RecyclerView.Adapter adapter;
                switch (playbackState) {
                    // Preparing a track: the title comes from the service, the pause button shows,
                    // blinking stops and progress is reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setNowPlayingText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop may have cleared the
                        // cached view.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startBlink();
                        // A stopped player blanks the title unless it already shows the no_track
                        // text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setNowPlayingText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking current-time label.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so each row's play state follows the
                // player.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is cached. Otherwise
                // progressUpdater and updatePlaybackUi keep it current.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A non-empty text while the player is
                // stopped and the title is not no_track becomes blank. For example, "Track 1"
                // arriving while stopped with the title "Track 2" clears the title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getPlayerState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setNowPlayingText(nowPlayingText);
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setNowPlayingText(errorMessage);
                }
            }

        }

    }


    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays. It first
     * hands the manager, through its static setter, an empty playlist carrying the id, the load
     * mode and the saved modes. The EXPAND intent names the four resource ids and the save file
     * and asks for a save after expanding. The result arrives as a PLAYLIST_EXPANDED or ERROR
     * broadcast, and the spinner shows meanwhile.
     */
    private void expandPlaylist() {

        // Launch the service to expand the playlist.
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio239902_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio239902/playlist_351664_214224_239902";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio239902_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio239902_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio239902_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio239902_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio239902_track_types);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                        "Audio239902_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefresh();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the saved list index. When both a playlist and the service exist, it performs the
     * one-shot auto-play.
     */
    private void refreshAdapter() {

        if (recyclerView == null)
            return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                currentPlaylist, R.layout.audio_list_row_audio239902));
        } else {
            PlaylistAdapter paptr = (PlaylistAdapter) adapter;
            if (paptr != null) {
                paptr.setPlaylist(currentPlaylist);
            }
        }

        // The listIndex key comes from savePosition and defaults to 0, the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)  {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without both a playlist and the service, autoPlayTrack and playFromStart stay set, and
        // onServiceConnected performs them later.
        if ((currentPlaylist != null) && (audioService != null)) {
            // Plays only if the player is stopped, or is paused on another playlist. For example,
            // with autoPlayTrack 3 and the player paused on this same playlist, nothing plays, but
            // the request is still cleared.
            if (autoPlayTrack >= 0) {
                boolean playingCurrentList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no request pending, the method returns here and leaves playFromStart
                // untouched.
                if (!playFromStart) {
                    return;
                }
                boolean playingCurrentList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList)) {
                    playTrack(0);
                }
            }
            playFromStart = false;
        }

    }

    @Override
    public final void onTrackSelected(int position) {

        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getString(R.string.Audio239902_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239902");
    }

    /**
     * Makes position the playlist's current index, then fetches the row's item through the
     * adapter. Only when the item and the service both exist does it hand the playlist to the
     * player, reset the start position and resume, and send the play action with TRACK_INDEX. If
     * the activity is not bound at that moment, it binds with the same intent and leaves the UI
     * update to onServiceConnected.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       this, audioService.getClass());
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi treat the title as unset and
            // take it from the service.
            trackTitle = null;
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }

    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. It is separate from
     * getPreferences, which keeps the list position for this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the player and to this playlist, updates the icon and stores the mode's
     * name under REPEAT_MODE. commit writes synchronously, so a getRepeatMode right after reads
     * the new value. A null or empty toastMessage shows no toast, as the menu handlers use.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display a confirmation toast
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to this playlist and to the player's, reshuffling each when the mode is
     * SHUFFLE, then updates the icon and stores the name under PLAYLIST_MODE. The player's
     * playlist is left unshuffled when hasSameItems reports that it matches ours, so two playlists
     * holding the same items are not shuffled separately.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist livePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (livePlaylist != null) {
            livePlaylist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                if ((currentPlaylist == null) || !livePlaylist.hasSameItems(currentPlaylist)) {
                    livePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(value);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }

        // Display a confirmation toast
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The preference wins and defaults to OFF, so the playlist and service fallbacks run only when
     * getAudioPreferences returns null. valueOf throws when the stored string is not a RepeatMode
     * name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String modeString = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
     * A stored value that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String modeString = settings.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row in this activity's preferences, or 0 when none is fully
     * visible (NO_POSITION). When a playlist exists, it also stores the playlist's player state
     * and current index. refreshAdapter reads listIndex back to restore the scroll.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putInt("listIndex", listIndex);
            if (currentPlaylist != null) {
                editor.putString("playerState", currentPlaylist.playerState.name());
                editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    /**
     * Builds share text wrapped in listening_to unless empty. For example, title "Track 1", artist
     * "A", no album and year "2001" give "Track 1 (A, 2001)", and a link item appends a space and
     * its uri. Without a title the uri alone is used, and a null item gives an empty description.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0)) ? true : false;
                boolean hasAlbum = ((album != null) && (album.length() > 0)) ? true : false;
                boolean hasYear = ((year != null) && (year.length() > 0)) ? true : false;
                description = title;
                // Without an artist the album leads. For example, album "B" and year "1999" give
                // "Track 1 (B, 1999)", and a year alone gives "Track 1 (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.isUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.source;
                }
            } else {
                String trackUri = item.source;
                if ((trackUri != null) && (trackUri.length() > 0)) {
                    description = item.source;
                }
            }
        }
        // The assembled text is wrapped by the listening_to format string. An empty result stays
        // empty, so callers can detect it and fall back.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The current playlist is handed to the player before the play action, and
                // TRACK_INDEX carries the playlist's current index, or 0 without a playlist.
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                                           this, audioService.getClass());
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                                (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio239902_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239902");
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                                           this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                                           this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // While the player plays this list, the service moves to the previous track. Otherwise
            // only the playlist's own index moves, and the rows are redrawn to show it.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                                           this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                                           this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes. Any mode other than SEQUENTIAL is treated as
            // on and switched to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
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
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                shuffleMode = getShuffleMode();
                MenuItem subitem = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                repeatMode = getRepeatMode();
                int radioButtonId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        radioButtonId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        radioButtonId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subitem = submenu.findItem(radioButtonId);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove menu item
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefresh();
            }
        } else {
            // refreshItem is cleared so that showRefresh defers instead of using an item that was
            // removed.
            refreshItem = null;
            // Remove menu item
            menu.removeItem(R.id.refresh);
        }
        return super.addCommonMenuItems(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so refreshAdapter
                // can restore it afterwards.
                savePosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio239902_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239902");
                Analytics.logEvent("Audio", "Refresh", null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so the superclass also receives this item after the mode is
                // set.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items take effect only with a playlist; without one, they are passed on
                // to the superclass.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass()));
                }
                break;

            case R.id.share:
                // Share what is playing, otherwise the current playlist item; fall back to the
                // track number if neither yields any text.
                String shareBody = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isUrl()) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += currentItem.source;
                    }
                } else if (currentPlaylist != null) {
                    if (currentPlaylist.getCurrentIndex() != -1) {
                        AudioItem currentItem = currentPlaylist.getCurrentItem();
                        shareBody = describeItem(currentItem);
                    }
                }
                // When neither the player nor the playlist gave text, the text built by
                // NowPlayingFormatter for currentIndex is used.
                if (shareBody.length() == 0) {
                    shareBody = getString(R.string.listening_to,
                        NowPlayingFormatter.getTitle(this, currentIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }
        // The superclass sees the item only when this switch left handled false.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound, a playlist exists and the player holds the same
     * playlist.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (currentPlaylist != null) &&
               currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Called when playlist adapter detects a secondary click.
     * @param menu Create menu hierarchy.
     * @param trackIndex The position of the clicked item in the adapter.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int trackIndex) {
        // Build the context menu based on current options
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(trackIndex)) {

            // Each entry's group id names its action and its item id carries the track index,
            // which onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2
            // notification sound, 3 alarm sound and 4 share.
            AudioItem item = currentPlaylist.getItem(trackIndex);

            // Construct the menu item to view track info, if possible
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a device with a phone radio, as reported by isPhone.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, trackIndex, 0,
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

            // Remote files are downloaded to the audio cache (11 then plays it, 12 only
            // downloads), cancelled while queued or downloading (13) and deleted from it once
            // there (19).
            if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without a bound cache service, an empty CacheItem stands in, and its saved flag
                // and state choose the entries.
                CacheItem cacheItem = (cacheService != null) ? cacheService.getItem(item.source) : CacheItem.empty();
                if (cacheItem.saved) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                } else if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int newTrack = item.getItemId();
        if (newTrack == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch(groupId) {

            // Download then play: a PendingIntent for the player's PLAY action on this track is
            // given to the cache service to fire once the download completes. A second
            // PendingIntent, for the manager's load of the saved playlist, travels inside the play
            // intent. Each gets its own request code from RequestCodes.next so the two
            // PendingIntents stay distinct.
            case 11:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(newTrack);
                    if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    int actionId = RequestCodes.next();
                    // Both are immutable, as Android 12 and later require a mutability flag.
                    int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
                    Playlist curPlaylist = currentPlaylist;
                    String itemTitle = audioItem.title;
                    Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null,
                            Audio239902.this, AudioService.class);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", newTrack);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    if (curPlaylist != null) {
                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", curPlaylist.id);
                    }
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio239902_PlaylistManager.getActionPrefix());
                    if ((itemTitle != null) && !itemTitle.isEmpty()) {
                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", itemTitle);
                    }
                    Intent loadIntent = Audio239902_PlaylistManager.createLoadIntent(this,
                        "Audio239902_playlist.json");
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));

                    PendingIntent playIntent = PendingIntent.getService(this, actionId, intent, flags);
                    if (playIntent != null) {
                        // The bound cache service takes the request directly. Otherwise a DOWNLOAD
                        // start intent carries the source, autoplay set to true and the play
                        // PendingIntent.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.source, false, true, playIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getString(R.string.Audio239902_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio239902");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG).show();
                    }
                }

                break;

            // Download only, with autoplay off. Live streams and items that are not downloadable
            // are skipped.
            case 12:    // download file
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(newTrack);
                    if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    if (cacheService != null) {
                        cacheService.download(audioItem.source);
                    } else {
                        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
                                                   getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            case 13:    // cancel download
                // A download can be cancelled only through a bound cache service; without one, the
                // entry does nothing.
                if ((currentPlaylist != null) && (cacheService != null)) {
                    AudioItem audioItem = currentPlaylist.getItem(newTrack);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.source);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen row through playTrack and log a play event.
            case 14:
                playTrack(newTrack);
                getEventName();
                getString(R.string.Audio239902_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239902");
                break;

            case 15:
                playTrack(newTrack);
                getEventName();
                getString(R.string.Audio239902_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239902");
                break;

            case 16:
                // Pauses only when the player holds this playlist and the chosen row is its
                // current index.
                if ((audioService != null) && (currentPlaylist != null)) {
                    boolean playingCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(newTrack);
                    if (playingCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent
                            (audioService.getPauseAction(), null,
                             this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                // Stops only when the player holds this playlist and the chosen row is its current
                // index.
                if ((audioService != null) && (currentPlaylist != null)) {
                    boolean playingCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(newTrack);
                    if (playingCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent
                            (audioService.getStopAction(), null,
                             this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                // Resets the track's progress. The current track is also sought to 0 in the
                // player, and the stored cache progress for the track's source is set to 0. The
                // rows are redrawn only when a reset was made.
                if ((audioService != null) && (currentPlaylist != null)) {
                    boolean progressReset = false;
                    boolean playingCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(newTrack);
                    if (playingCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getSource(newTrack), 0);
                        }
                        progressReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(currentPlaylist.getSource(newTrack), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:    // delete downloaded file
                // Deletes the cached copy through the bound service, or through a DELETE start
                // intent when none is bound.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(newTrack);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.source);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                            startService(intent);
                        }
                    }
                }
                break;

            case 1:
                // Sound types 1 to 3 first need write-settings access. Once that is granted,
                // requestSoundPermission handles the storage permission and the actual setting.
                if (!ringtoneEnabled) {
                    break;
                }
                if (!canWriteSettings()) {
                    requestWriteSettings(1, newTrack);
                } else {
                    requestSoundPermission(1, newTrack);
                }
                break;

            case 2:
                if (!notificationEnabled) {
                    break;
                }
                if (!canWriteSettings()) {
                    requestWriteSettings(2, newTrack);
                } else {
                    requestSoundPermission(2, newTrack);
                }
                break;

            case 3:
                if (!alarmEnabled) {
                    break;
                }
                if (!canWriteSettings()) {
                    requestWriteSettings(3, newTrack);
                } else {
                    requestSoundPermission(3, newTrack);
                }
                break;

            // Shares the row's description, falling back to NowPlayingFormatter text when
            // describeItem returns nothing, and toasts when the item or the playlist is missing.
            case 4: {
                if (!shareEnabled) {
                    break;
                }
                Intent intent = null;
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(newTrack);
                    if (audioItem != null) {
                        String body = describeItem(audioItem);
                        if (body.length() == 0) {
                            body = getString(R.string.listening_to,
                                NowPlayingFormatter.getTitle(this, currentIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, body);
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
                break;
            }

            default:
                // Group 6 keeps the item as pendingItem and shows dialog 3. onPrepareDialog then
                // starts the matching fetch for pendingItem. Other unknown groups go to the
                // superclass.
                switch(groupId) {
                    case 6:
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(newTrack);
                            if (audioItem != null) {
                                audioItem.type.isLiveStream();
                                pendingItem = audioItem;
                                showDialog(3);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                break;
        }
        return true;

    }

    /**
     * Records the sound type and track, then sets the sound at once if storage can already be
     * written. type 1, 2 and 3 become setSoundFromTrack types 1, 2 and 4. Otherwise the permission
     * is requested with the type as the request code, after a rationale dialog when the user has
     * refused before, and onRequestPermissionsResult finishes the job.
     */
    private void requestSoundPermission(final int type, int trackIndex) {
        pendingRequest = type;
        pendingTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Explain the request first if the user has denied it before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirm(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInt, int choice) {
                            switch(choice) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code comes from pendingRequest, which still
                                    // holds type unless a dialog button cleared it first.
                                    ActivityCompat.requestPermissions(Audio239902.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequest = -1;
                                    pendingTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInt) {
                            pendingRequest = -1;
                            pendingTrack = -1;
                        }
                    }
                    );

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                    .WRITE_EXTERNAL_STORAGE}, type);
            }

        } else {
            switch (type) {
                case 1:
                    setSoundFromTrack(trackIndex, 1);
                    break;
                case 2:
                    setSoundFromTrack(trackIndex, 2);
                    break;
                case 3:
                    setSoundFromTrack(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // The request is complete, so the pending values are cleared.
            pendingRequest = -1;
            pendingTrack = -1;
        }
    }

    private void showConfirm(String message, DialogInterface.OnClickListener yesListener,
                             DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesListener).setNegativeButton(android.R.string.cancel, yesListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingTrack, 1);
                }
            }
            break;
            case 2: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingTrack, 2);
                }
            }
            break;
            case 3: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingTrack, 4);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequest = -1;
        pendingTrack = -1;
    }

    private void requestWriteSettings(final int type, int trackIndex) {
        // Records the pending sound and asks the user first. Accepting opens the system screen for
        // managing this package's write-settings access with request code 50, which
        // onActivityResult continues; declining or cancelling clears the pending values.
        pendingRequest = type;
        pendingTrack = trackIndex;
        showConfirm(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInt, int choice) {
                    switch(choice) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequest = -1;
                            pendingTrack = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings
                                .ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequest = -1;
                            pendingTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInt) {
                    pendingRequest = -1;
                    pendingTrack = -1;
                }
            }
        );
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * type is 1 (ringtone), 2 (notification) or 4 (alarm). External storage must be mounted, the
     * item must not be a live stream, and a ringtone needs a phone. The item, the playlist folder
     * and the type then go to SetRingtoneService, whose RINGTONE_SET or ERROR broadcast
     * SetRingtoneReceiver receives.
     */
    private void setSoundFromTrack(int trackIndex, final int type) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getSoundName(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist != null) {
            // An index outside the playlist gives a null item and the "could not get selected
            // item" toast.
            AudioItem item = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream,
                                             getSoundName(type)),
                                   Toast.LENGTH_LONG).show();
                } else if (!isPhone() && (type == 1)) {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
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
     * Maps the sound types 1, 2 and 4 to their display names. Any other type throws
     * IllegalArgumentException, so the toast paths in setSoundFromTrack rely on getting only these
     * values.
     */
    private String getSoundName(int type) {
        String soundName = null;
        switch (type) {
            case 1:
                soundName = getString(R.string.ringtone);
                break;
            case 2:
                soundName = getString(R.string.notification_sound);
                break;
            case 4:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundName;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts. Neither
     * action changes this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Applies the manager's broadcasts. A loaded or expanded playlist becomes currentPlaylist with
     * the stored modes, is synced to the player and redrawn. A missing saved playlist triggers an
     * expansion. Only an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the loaded playlist to the player only if it is not playing a different one.
                boolean usePlaylistInService = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // Copy the repeat and shuffle modes to the newly loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio239902_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    // The stored repeat and shuffle modes are copied onto the new playlist, so it
                    // matches the icons and menu rather than whatever it was saved with.
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlayerPlaylist(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back through the manager. The expanded path
                    // below needs no save here, because expandPlaylist asked for a save after
                    // expanding.
                    requestPlaylistSave();
                    if (usePlaylistInService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefresh();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing saved to load, the playlist is rebuilt from the resource arrays,
                // and its result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean usePlaylistInService = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // Copy the repeat and shuffle modes to the newly expanded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio239902_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlayerPlaylist(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (usePlaylistInService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefresh();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored. Otherwise valueOf requires the extra to name a
                // PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusString == null) {
                    return;
                }
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        // Only an expansion failure ends the spinner here. Load and save errors
                        // leave the screen unchanged.
                        hideRefresh();
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Carries the player's current track and state over to the given playlist, then gives it to
     * the player.
     */
    private void syncPlayerPlaylist(Playlist playlist) {
        if ((audioService == null) || (playlist == null)) {
            return;
        }
        Playlist livePlaylist = audioService.getPlaylist();
        if (livePlaylist != null) {
            Playlist.validate();
            // When called from the manager receiver, currentPlaylist already is playlist. If the
            // player's playlist is identical to it, no index is moved and only the player state is
            // copied. A different playlist in the player leaves everything untouched and returns
            // before setPlaylist.
            if (!livePlaylist.isIdenticalTo(currentPlaylist)) {
                if (!livePlaylist.isSamePlaylist(playlist)) {
                    return;
                }
                // The player's index is kept unless it is -1 or points at an item other than the
                // one the player holds. For example, a live index of 5 whose item is not the
                // playing one is replaced by the playing item's position in the new playlist,
                // found by item and then by source, or by -1.
                int newIndex = livePlaylist.getCurrentIndex();
                if ((newIndex == -1) || !AudioItem.areSame(livePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                    AudioItem nowLoading = audioService.getCurrentItem();
                    if (nowLoading != null) {
                        newIndex = playlist.indexOf(nowLoading);
                        if (newIndex == -1) {
                            newIndex = playlist.indexOfSource(nowLoading.source);
                        }
                    } else {
                        newIndex = -1;
                    }
                }
                // An index that isValidIndex rejects, such as -1, leaves the new playlist's
                // current index unchanged.
                if (playlist.isValidIndex(newIndex)) {
                    playlist.setCurrentIndex(newIndex);
                }
            }
            playlist.playerState = audioService.getPlayerState();
        }
        // Put the playlist in the player
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
    }

    /**
     * Every cache broadcast redraws all rows, since each row shows its track's cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder scservice) {
            cacheService = (AudioCacheService) ((ServiceBinder) scservice).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio239902_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
        }

    };

    // Toggles the visibility of the current time label
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current-time label in turn. It does nothing until
        // setCurrentTime has looked the label up.
        @Override
        public final void run() {
            if (timeCurrent != null) {
                if (blinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the player's position into the seek bar and the time label, then posts itself again
     * after 1000 ms while the player is playing. The chain ends on the first run that finds the
     * player not playing, no service or no seek bar. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playPosition = audioService.getCurrentPosition();
                    if (playPosition == -1) {
                        seekBar.setProgress(playPosition);
                        setCurrentTime("0:00");
                    } else {
                        seekBar.setProgress(playPosition);
                        setCurrentTime(TimeFormatter.format(playPosition));
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets
     * startProgressWhenActionReady, so onCreateOptionsMenu starts the spinner later.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
            return;
        }
        startProgressWhenActionReady = true;
    }

    /**
     * The flag is cleared in both cases, so a deferred spinner request is dropped as well.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Brings the controls into line with the player. While this playlist plays with a track
     * loaded, it sets the seek range to the duration, restores the position, the total time and,
     * when unset, the title; it starts progressUpdater when playing, and wires seeking. Otherwise
     * it disables the seek bar, resets the times to 0:00, shows no_track and redraws the rows.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is taken from the service only when no title view is cached yet,
                    // no status text exists, or the status shows no_track, so an error text set by
                    // a broadcast is not overwritten.
                    if ((trackTitle == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                        setNowPlayingText(audioService.getNowPlayingText());
                    }
                    int playPosition = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position, which shows as 0 and 0:00;
                    // likewise a duration of -1 shows 0:00.
                    if (playPosition != -1) {
                        seekBar.setProgress(playPosition);
                        setCurrentTime(TimeFormatter.format(playPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int durationSecs = audioService.getDuration();
                    if (durationSecs != -1) {
                        setTotalTime(TimeFormatter.format(durationSecs));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call. It replaces the previous one, so only one
                // seek handler is active.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Ignored
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Ignored
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls from broadcasts and
                        // progressUpdater, so only drags seek. The time label follows the drag
                        // even when the player is not on this playlist.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setNowPlayingText(getString(R.string.no_track));
                startBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxPlaylistAgeMs) {
        // Launch the playlist manager service to load the saved playlist.
        Intent launch = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.action.LOAD", null,
                                   this, Audio239902_PlaylistManager.class);
        launch.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                        "Audio239902_playlist.json");
        launch.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMs);
        startService(launch);
    }

    private void requestPlaylistSave() {
        // Launch the playlist manager service to save the current playlist.
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.action.SAVE", null,
                                   this, Audio239902_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                        "Audio239902_playlist.json");
        // The playlist is passed through the manager's static setter before the SAVE start, and
        // only the file name goes in the intent.
        Audio239902_PlaylistManager.setPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Shows the pause button only when isPlaying is true and the player holds this playlist;
     * otherwise it shows the play button. The buttons are looked up again if they were not cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean playingCurrentList = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any unknown mode show the shuffle icon in the inactive tint. SHUFFLE keeps
     * the current drawable and tints it with the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode value) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (value) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_shuffle_black_24dp));
                    view.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_shuffle_black_24dp));
                    view.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
     * tint, and ALL_TRACKS the repeat icon in the active tint. The second setColorFilter replaces
     * the first.
     */
    private void updateRepeatIcon(Playlist.RepeatMode value) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (value) {
                case OFF:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored, and the same Toast instance is reused for each message.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the label up on first use and skips the update while the layout has no such view.
     */
    private void setTotalTime(String value) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(value);
        }
    }

    private void setCurrentTime(String value) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(value);
        }
    }

    // Remembers the text as the status text and shows it as the track title.
    private void setNowPlayingText(String value) {
        statusText = value;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(value);
        }
    }

    /**
     * Stops the timer and leaves the current-time label visible. It does nothing until the label
     * has been cached.
     */
    private void startBlink() {
        if ((blinkTimer != null) && (timeCurrent != null)) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles each track's cache state with the files on disk and with the player, in the
     * background. onPostExecute redraws the rows when anything changed and the task was not
     * cancelled. The activity field must be set before execute, since both methods use it without
     * a null check.
     */
    final class RefreshTask extends AsyncTask {

        Audio239902 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist playlist = activity.currentPlaylist;
            boolean recyclerViewHasChanged = false;

            // Without a playlist or a bound cache service, nothing is checked and the result is
            // false.
            if ((playlist != null) && (activity.cacheService != null)) {

                boolean isCacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem nowPlayingItem, newItem;
                CacheItem itemState;
                CacheItem.CacheState cacheState;

                if (activity.audioService != null) {
                    // When the player holds a different playlist, an empty item stands in for the
                    // playing one, so no row here matches it.
                    boolean isPlayingPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    nowPlayingItem = isPlayingPlaylist ?
                                         activity.audioService.getCurrentItem() :
                                         AudioItem.empty();
                    final int currentPlaylistSize = activity.currentPlaylist.size();
                    // The loop checks isCancelled on each item, so cancelling from onStop stops it
                    // between tracks.
                    for (int i = 0; (i < currentPlaylistSize) && !isCancelled(); ++i) {
                        newItem = activity.currentPlaylist.getItem(i);
                        if (newItem != null) {
                            final String trackUri = newItem.source;
                            final boolean trackMatches = newItem.isSameItem(nowPlayingItem);

                            if (activity.cacheService.isLoaded(trackUri)) {
                                itemState = activity.cacheService.getItem(trackUri);
                                // A track marked saved stays saved only while caching is on, it
                                // has a file name and the file exists. Otherwise it is unmarked
                                // and the rows need redrawing.
                                if (itemState.saved) {
                                    boolean enabled = isCacheEnabled && (activity.cacheService != null) &&
                                        (itemState.fileName != null) && (itemState.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getPath(trackUri)).exists());
                                    if (enabled == false) {
                                        activity.cacheService.setSaved(trackUri, false);
                                        recyclerViewHasChanged = true;
                                    }

                                } else {
                                    // A finished download becomes saved when its file checks out,
                                    // and returns to READY when it does not.
                                    if (itemState.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean enabled = isCacheEnabled && (activity.cacheService != null) &&
                                            (itemState.fileName != null) && (itemState.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getPath(trackUri)).exists());
                                        if (enabled == true) {
                                            activity.cacheService.setSaved(trackUri, true);
                                        } else {
                                            activity.cacheService.setStatus(trackUri, CacheItem.CacheState.READY);
                                        }
                                        recyclerViewHasChanged = true;
                                    }
                                }

                                cacheState = itemState.state;
                                // With auto-download on, a queued downloadable track that is not a
                                // live stream is handed to the cache service.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (newItem.isDownloadable() && !newItem.type.isLiveStream()) {
                                        activity.cacheService.download(newItem.source);
                                    }

                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                           (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlayingPlaylist || !trackMatches) {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        recyclerViewHasChanged = true;
                                    }
                                }
                            }

                            // The playing track gets STREAMING, PLAYING or PAUSED from the player.
                            // When it is none of these, continue skips the change flag for this
                            // track.
                            if (isPlayingPlaylist && trackMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                recyclerViewHasChanged = true;
                            }
                        }
                    }
                } else {
                    // With no bound player, the same file checks run without any play-state
                    // updates. Every track that has a cache record sets the change flag unless
                    // continue skipped it.
                    final int currentPlaylistSize = activity.currentPlaylist.size();
                    for (int i = 0; (i < currentPlaylistSize) && !isCancelled(); ++i) {
                        newItem = activity.currentPlaylist.getItem(i);
                        if (newItem != null) {
                            final String trackUri = newItem.source;
                            if (activity.cacheService.isLoaded(trackUri)) {
                                itemState = activity.cacheService.getItem(trackUri);
                                if (itemState.saved) {
                                    boolean enabled = isCacheEnabled && (activity.cacheService != null) &&
                                        (itemState.fileName != null) && (itemState.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getPath(trackUri)).exists());
                                    if (enabled == true) {
                                        continue;
                                    }
                                    activity.cacheService.setSaved(trackUri, false);
                                } else {
                                    if (itemState.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean enabled = isCacheEnabled && (activity.cacheService != null) &&
                                        (itemState.fileName != null) && (itemState.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getPath(trackUri)).exists());
                                    if (enabled == true) {
                                        activity.cacheService.setSaved(trackUri, true);
                                    } else {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.READY);
                                    }
                                }
                                recyclerViewHasChanged = true;
                            }
                        }
                    }
                }

            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed, because the untyped AsyncTask passes results as Object; onPostExecute unboxes
            // it.
            return new Boolean(recyclerViewHasChanged);
        }

        @Override
        protected final void onCancelled() {
            // Ignored
        }

    }

    /**
     * Called by the fetch listeners with a live stream's metadata. The work is posted to the
     * handler, which replaces the progress dialog 3 with the info dialog 2, filled from the
     * metadata. The analytics label then depends on isNewHtml for the item's source.
     */
    void showStreamTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // With real metadata, the title gets the song title after two line separators,
                    // and the status text lists online state, listeners, peak, maximum and
                    // bitrate. Otherwise only the item's title is shown.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                            getString(
                                (metadata.streamStatus != 0) ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners,
                                          metadata.currentListeners,
                                          metadata.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners,
                                          metadata.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners,
                                          metadata.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll is reset so the new description opens at its top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (isNewHtml(item.source)) {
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
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void refreshTrackInfoViews() {
        if (!showingTrackInfo || (trackInfoView == null)) {
            return;
        }
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                titleText.setText(trackInfoTitle);
            } else {
                titleText.setText(getString(R.string.track_has_no_title));
            }
        }

        // Each section's heading, divider line and text are shown together when its field is
        // non-empty, and all three are hidden otherwise, so no empty heading appears.
        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading),
            artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }
        final View albumHeading = trackInfoView.findViewById(R.id.album_heading),
            albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }
        }
        final View yearHeading = trackInfoView.findViewById(R.id.year_heading),
            yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }
        }
        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading),
            shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
            }
        }
        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading),
            descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after the new description has been laid out; an
                // earlier scrollTo could be clamped to the old height.
                final ScrollView scrollview = (ScrollView)
                    trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    scrollview.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollview.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        }

    
    }

    /**
     * A null source is never treated as new. Otherwise a source is new unless it equals
     * lastBadHtml.
     */
    private boolean isNewHtml(String trackUri) {
        return (trackUri != null) && !trackUri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        final Dialog dlg;

        switch (id) {

        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            dlg = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            // OK and cancel both clear showingTrackInfo, so refreshTrackInfoViews
                            // stops touching the view and the state is no longer saved as showing.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;

        case 3:
            ProgressDialog prodlg = new ProgressDialog(
                    this);
            dlg = prodlg;
            prodlg.setMessage(getString(R.string.getting_track_info));
            prodlg.setIndeterminate(true);
            prodlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling removes the dialog only while a fetch is tracked. Removal forces
                    // a fresh build, and the next showing then prepares a new fetch.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dlg = super.onCreateDialog(id);
            break;

        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dlg) {
        super.onPrepareDialog(dialogId, dlg);

        if (dialogId == 2) {
            refreshTrackInfoViews();
        } else if (dialogId == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.source)) {
                        pendingItem = item;
                        MetadataFetchTask fetcher = new MetadataFetchTask(new Audio239902_TrackInfoResultListener(this, item));
                        trackInfoTask = fetcher;
                        fetcher.execute(new String[]{item.source});
                        return;
                    }
                    showStreamTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                MetadataCallback listener = new Audio239902_TrackInfoMetadataCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask fetcher = new AssetInfoTask(listener);
                    trackInfoTask = fetcher;
                    try {
                        final String uri = item.source,
                            folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        // The asset path prefixes the playlist folder when there is one. For
                        // example, folder "audio" and source "a.mp3" give "audio/a.mp3", while a
                        // null or empty folder leaves "a.mp3".
                        final String trackPath =
                            ((folder != null) && !"".equals(folder)) ?
                            folder + "/" + uri :
                            uri;
                        fetcher.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the info dialog shows what the item
                        // itself says.
                        e.printStackTrace();
                        if (handler != null) {
                            handler.post(new Audio239902_TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask fetcher = new FileInfoTask(listener);
                trackInfoTask = fetcher;
                fetcher.execute(new String[]{item.source});
                return;
            }
            // With no pending item, the progress dialog is removed, a message shown and the failure
            // logged.
            if (handler != null) {
                handler.post(new Audio239902_UnableToGetTrackInfoRunnable(this));
            }
            // Logged alongside the posted failure runnable, with the null item noted in the label.
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequest != -1) && (pendingTrack != -1)) {
                    requestSoundPermission(pendingRequest, pendingTrack);
                }
            } else {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Devices without a TelephonyManager count as phones; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        } else {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
    }

}
