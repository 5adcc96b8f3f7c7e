/*
 * Runs an audio player screen: it lists a playlist's tracks in a RecyclerView, drives playback
 * through a bound AudioService and manages downloaded copies through a bound AudioCacheService.
 * The playlist is built from resource arrays in one of two ways. It is built at once when it is
 * not expandable. Otherwise Audio239910_PlaylistManager loads, expands and saves it in the
 * background and reports back through local broadcasts that PlaylistManagerReceiver handles.
 * onStart binds both services and registers every receiver, and onStop saves the playlist, unbinds
 * and unregisters them, so broadcast handling only happens between those two calls. Buttons, the
 * seek bar and menus send start intents or direct calls to the service. Service broadcasts then
 * update the seek bar, times, title and play/pause buttons, and context-menu actions set sounds,
 * share tracks, show track info or change the cache.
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

public class Audio239910 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean retryEnabled = true;

    // CONSTANTS

    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    /**
     * These three codes serve twice: as the requestCode given to requestPermissions and as the
     * value kept in pendingPermissionType. onRequestPermissionsResult and requestStoragePermission
     * both switch on them to pick the RingtoneManager sound type.
     */
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM_SOUND = 3;

    // INSTANCE FIELDS

    private static ActivityState activityState = new ActivityState();
    /**
     * Holds the base colour last passed to applyColors; it becomes the background of the inflated
     * music controls.
     */
    private int controlsBackgroundColor;
	/**
	 * Last text given to setTrackTitle. It is saved and restored across recreation, and it is
	 * compared with the no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;

    /**
     * Taken from the binder's serviceReference in onServiceConnected. It stays null until the
     * first connection and is cleared in onDestroy, so every use in this class checks it for null
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the result of bindService in onStart and again in onServiceConnected. onStop
     * unbinds the cache service only while this is true, which keeps a failed bind from being
     * unbound.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;
    private LocalBroadcastManager localBroadcastManager;

	// Track info dialog

    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it and
     * refreshTrackInfoViews reapplies it after the description text is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays. refreshTrackInfoViews hides each section
     * whose string is null or empty, so "" means "not shown" rather than "unknown".
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Context group 6 sets it just before showDialog(3). It is
     * cleared when a result is shown, when the progress dialog is cancelled and in onDestroy, and
     * it is saved as a Parcelable so a rotation mid-fetch restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch now running for pendingTrackItem; the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Source string that isNewTrackHtml treats as already failed: a live stream whose source
     * equals it skips the network fetch and shows the item's own text. Being volatile, a write
     * from another thread is seen by the UI thread without extra locking.
     */
    volatile String lastInvalidHtml;

    /**
     * True when the playlist comes from resource arrays that the manager must expand. It enables
     * the refresh menu item, the save in onStop and the reload or re-expand in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the playlist and the service are ready. Whichever
     * of refreshPlaylistAdapter and onServiceConnected acts on it also clears it.
     */
    private boolean startOnLoad;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    // views

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu has none.
     * show/hideRefreshProgress expand or collapse its action view only when it is set.
     */
    private MenuItem refreshMenuItem;

    // State

    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays. startProgressWhenReady
     * remembers a progress request made before the menu existed; both flags survive recreation
     * through the saved state.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is up. The dialog's OK and cancel handlers clear it, and onCreate uses
     * it to choose a fresh playlist load over a cached one.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It can be replaced by the service's own copy in
     * onServiceConnected, or by the manager's copy when a load or expansion finishes.
     */
    private Playlist playlist;
    private TrackInfoLoader metadata;

    /**
     * Looked up again on each updateControls call and nulled in onStop, so a stale view from a
     * stopped activity is never updated.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to NowPlayingFormatter.getTitle to build fallback share text when nothing else
     * describes the track.
     */
    int lastTrackIndex = -1;

    // Permissions

    private int pendingPermissionType = -1;
    /**
     * Track index waiting on a permission. Together with pendingPermissionType it is -1 when
     * nothing is pending; the two are always set and reset together, and both survive recreation.
     */
    private int pendingPermissionItem = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so rapid mode toggles replace the text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Start values only; applyThemeColors overwrites both colours from the toolbar theme or from
     * the colour passed in.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound becomes true when the audio service connects. bindRequested becomes true as
     * soon as bindService is called, so onStart never binds twice, and onStop unbinds when either
     * flag is set, even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context-menu entries and their handlers. An entry is only offered,
     * and only acted on, while its flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    /**
     * shareEnabled controls the per-track share entry in the context menu; shareMenuVisible
     * controls the share item in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

	/**
	 * Flipped on every blinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread, where dialogs
	 * and views may be touched.
	 */
	private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track from the AutoPlayTrack intent extra, or -1 for none. The first of onServiceConnected
     * and refreshPlaylistAdapter that has both a playlist and a service consumes it and resets it
     * to -1, so it plays at most once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Delegates to the shared static ActivityState with the "none" key.
     */
    @Override
    protected final boolean checkActivityState()
    {
        return activityState.check(this, "none");
    }

    // Android activity methods

    @Override
    public final String[] getActivityClasses()
    {
        // Supplies the class-name list from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio239910_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in a set order: inflate the controls, wire the buttons, set up the list,
     * restore saved state, read the intent, then get a playlist. If the manager is idle, an
     * expandable list is requested through loadPlaylist and a plain list is built at once from the
     * resource arrays. If the manager is busy, its current playlist is reused and the refresh
     * progress is shown while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio239910_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        // The stub is inflated only once. NO_ID leaves the inflated view with the id its own
        // layout gives it, and a null result hides the stub instead of failing.
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();

            if(view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Lookups are guarded so a button already found is kept. updatePlayPauseButtons does the
        // same lazy lookup if these end up null.
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if(prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton stopButton = (ImageButton)findViewById(R.id.stop);

        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if(repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Get views

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row count changes don't resize the RecyclerView, so it can skip a relayout of itself
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean stateChanged = false;

        // Each key read here is written under the same name in onSaveInstanceState; renaming one
        // side alone silently loses that value.
        if(savedInstanceState != null)
        {
            // Get views from state

        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored pending item means an info fetch was interrupted. stateChanged then makes
            // the playlist load below pass 0 instead of the one-day age.
            if(pendingTrackItem != null)
            {
            	stateChanged = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

	        // Restores the last title right away, before the service connects and updateControls
	        // can replace it.
	        if(statusText != null)
	        {
		        setTrackTitle(statusText);
	        }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // A default of -1 means no permission request was waiting when the state was saved.
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingPermissionItem = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        // Get intent state

        Intent intent = getIntent();

        if(intent != null)
        {
            // -1 when the extra is absent, meaning nothing should autoplay.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startOnLoad = false;

        // The manager is idle, so this screen must produce the playlist itself.
        if(!Audio239910_PlaylistManager.isActive(this))
        {
            playlistExpandable = Playlist.isExpandable(
            	this,
	            R.array.Audio239910_track_types,
	            R.array.Audio239910_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;

                // Example: on a fresh launch both flags are false, so the load passes 86400000 ms,
                // one day, as the maximum age. When restoring with the info dialog open or a fetch
                // pending, it passes 0 instead.
                if(!showingTrackInfo && !stateChanged)
                {
                    loadPlaylist(86400000L);
                }
                else
                {
                    loadPlaylist(0L);
                }
            }
            else
            {
                // Plain lists skip the manager: the expander turns the four parallel resource
                // arrays into tracks directly.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio239910/playlist_351664_214224_239910";
                Playlist.PlaylistExpander expander = builder.addTracks(
                    this,
                    R.array.Audio239910_track_files,
                    R.array.Audio239910_track_titles,
                    R.array.Audio239910_track_descriptions,
                    R.array.Audio239910_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The saved shuffle and repeat preferences are applied before build, so the new
                // list starts in the user's chosen modes.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // The manager is loading or expanding, so its current playlist is reused. It may still
            // be null, in which case the adapter is filled later by PlaylistManagerReceiver.
            playlist = Audio239910_PlaylistManager.getPlaylist();
            if(playlist != null)
            {
                refreshPlaylistAdapter();
            }

            // Only on a first create; after recreation the saved flags already hold these values.
            if(savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio239910_track_types,
                    R.array.Audio239910_track_files);
            }

            if(Audio239910_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the content-placement ad into the layout reserved for it.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // Remember the initial screen rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null)
        {
            // The rotation is recorded once here, when the default display is available.
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A colour of -1 means "use the toolbar theme's active colour"; any other value is used as the
     * primary colour directly. The secondary colour is the theme's inactive colour for that
     * primary, or the primary itself when no theme is set. Transport buttons, title and times get
     * the primary colour, and the shuffle and repeat indicators get the secondary one until the
     * update-indicator methods recolour them by mode.
     */
    private void applyThemeColors(int color)
    {
        if(color == -1)
        {
            int theme_resid = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            // With no toolbar theme attribute the id is 0, and primaryColor keeps its previous
            // value.
            if(theme_resid != 0)
            {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, theme_resid));
            }
        }
        else
        {
            primaryColor = color;
        }

        // The secondary colour falls back to the primary when the theme lookup below finds
        // nothing.
        secondaryColor = primaryColor;

        int theme_resid = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

        if(theme_resid != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, theme_resid), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if(playView != null)
        {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if(pauseView != null)
        {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if(titleView != null)
        {
            titleView.setTextColor(primaryColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);

        if(currentView != null)
        {
            currentView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if(prevView != null)
        {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if(nextView != null)
        {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if(shuffleView != null)
        {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if(repeatView != null)
        {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);

        if(totalView != null)
        {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * A base colour of -1 leaves the controls background unchanged; the theme colour is applied in
     * either case.
     */
    @Override
    protected final void applyColors(int base_color, int theme_color)
    {
        if(base_color != -1)
        {
            controlsBackgroundColor = base_color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if(layout != null)
            {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(theme_color);
    }

	/**
	 * Produces "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

    /**
     * Runs on every start. It reads the player type, binds the audio service with auto-create
     * unless already bound or pending, registers each local receiver only if its field is null,
     * and starts and binds the cache service. updateControls then resets the controls, which show
     * the no-track state until the service connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Create the service if it's not already running, then bind to it

        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            // The receiver is stored before registration so onStop can unregister exactly this
            // instance.
            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if(setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Receives the manager's load, save, expand and error results for this screen's playlist.
        if(playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239910.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239910.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239910.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if(playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if(!cacheServiceBound)
        {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioCacheServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Usually runs before the service connects, with audioService null, so the controls start
        // disabled and showing no_track.
        updateControls();
    }

    /**
     * On return to a stopped screen with an expandable playlist, the ads are refreshed and the
     * manager status decides the next step. EXPANDED triggers a new expansion to pick up changes,
     * and SAVED reloads the saved file if it is under a day old. Other statuses do nothing here.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio239910_PlaylistManager.getStatus(this);

            if(playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED)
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
     * Records the list scroll position, the player state and the current track every time the
     * screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is still loading or
     * expanding, cancels the cache sync, unbinds both services, unregisters every receiver and
     * drops cached views. Each field is nulled or reset so the next onStart registers and binds
     * afresh.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable && playlist != null && !Audio239910_PlaylistManager.isLoadingOrExpanding(this))
        {
            savePlaylist();
        }

        if(syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from the service

        if(serviceBound || bindRequested)
        {
            // bindRequested covers a bind whose connection has not arrived yet; bindService was
            // still called, so unbinding is required.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the receivers

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if(cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if(audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Disconnect UI

        trackTitleView = null;
        // Dropping these views makes the next updateControls and setTrackTitle look them up again
        // instead of writing to views of a stopped screen.
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels any info fetch and stops the blinker, so neither acts on the destroyed activity
     * afterwards.
     */
    @Override
    protected void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
        if(blinker != null)
        {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Marks that a configuration-change recreation is under way; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back under the same keys. The info dialog's scroll
     * offset is taken only while that dialog is showing, and otherwise the previous
     * trackInfoScrollY is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if(pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastInvalidHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && trackInfoView != null)
        {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);

        	if(scrollView != null)
        	{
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingPermissionType", pendingPermissionType);
        savedInstanceState.putInt("PendingPermissionTrack", pendingPermissionItem);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When the audio service connects, the screen refreshes its controls, resumes the blink if our
     * list is paused, and reconciles playlists with the service. It then performs any pending
     * autoplay and updates the shuffle and repeat indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service object, so calls below go straight to
            // it in this process.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateControls();

	        // When our playlist is paused in the service, the time display blinks, as after a
	        // Paused broadcast.
	        if(audioService != null && isPlaylistPlaying())
	        {
		        if(audioService.getPlayerState() == AudioService.PlaybackState.Paused)
		        {
			        if(blinker != null)
			        {
				        blinker.start();
			        }
		        }
	        }

            // A service with no playlist or an empty one receives ours. A service already holding
            // the same playlist is adopted instead, so the activity, adapter and service share one
            // object and the rows show the service's current track. A service busy with some other
            // playlist is left alone.
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                else if(playlist.isSamePlaylist(servicePlaylist))
                {
                    // Adopt the service's playlist
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Example: with autoPlayTrackIndex 3 and a stopped service, track 3 plays. If the
                // service is paused on another playlist, track 3 also plays. If the service is
                // playing anything, or paused on this list, nothing starts. In every case the
                // index goes back to -1 so it cannot fire twice.
                if(autoPlayTrackIndex >= 0)
                {
                    if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    startOnLoad = false;
                }
                else if(startOnLoad)
                {
                    playTrack(0);
                    startOnLoad = false;
                }
            }

            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service gets the shared cache file name and merges in this screen's
     * own cache file, so entries from either file appear in the rows.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio239910_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // A lost cache service also drops the stored track metadata.
            metadata = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, which makes it blink
     * while playback is paused; the tick timing lives in BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(
	    new Runnable() {
		    @Override
		    public final void run()
		    {
			    if(currentTimeView != null)
			    {
			        if(blinkVisible)
				    {
				        currentTimeView.setVisibility(View.VISIBLE);
				    }
			        else
				    {
				        currentTimeView.setVisibility(View.INVISIBLE);
				    }

			        blinkVisible = !blinkVisible;
			    }
		    }
	    }
	);

    /**
     * Refreshes the seek bar and current-time label from the service. It reschedules itself every
     * 1000 ms only while the service is playing, so the loop ends by itself on pause or stop.
     * updateControls restarts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int audioPos = audioService.getCurrentPosition();

                    // -1 means the position is unknown. The label shows "0:00", and the -1 given
                    // to setProgress is clamped to the bar's minimum.
                    if(audioPos != -1)
                    {
                        seekBar.setProgress(audioPos);
                        setCurrentTime(TimeFormatter.format(audioPos));
                    }
                    else
                    {
                        seekBar.setProgress(audioPos);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager service to rebuild this playlist from the resource arrays and save the
     * result to the JSON file. It first stores an empty playlist carrying the id, load mode and
     * current modes, which the manager fills in. Progress shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist()
    {
        // Expand the playlist to see if anything changed

        Intent expandBroadcastIntent = new Intent(
            "com.dalvitix.dev18.hebrewaudiobible.Audio239910.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio239910_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio239910/playlist_351664_214224_239910";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Audio239910_PlaylistManager.setPlaylist(expander.build());

        expandBroadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239910_track_files);
        expandBroadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239910_track_titles);
        expandBroadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239910_track_descriptions);
        expandBroadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239910_track_types);
        expandBroadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239910_playlist.json");
        expandBroadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandBroadcastIntent);
        showRefreshProgress();
    }

    /**
     * Points the list at the current playlist, creating the adapter on the first call and updating
     * it afterwards. It then scrolls to the saved position and, with the service bound, performs a
     * pending autoplay by the same rule as onServiceConnected. It returns early before onCreate
     * has set up the RecyclerView.
     */
    private void refreshPlaylistAdapter()
    {
        if(recyclerView == null)
        {
            return;
        }

        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio239910
            ));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            // The index comes from savePlaylistPosition and defaults to the first row.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if(playlist != null && audioService != null)
        {
            // Example: if the intent asked for track 5 and the service is stopped, track 5 plays
            // and the request is cleared. startOnLoad then plays track 0 instead when no index was
            // given.
            if(autoPlayTrackIndex >= 0)
            {
                boolean shouldPlay = false;
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
                {
                    shouldPlay = true;
                }

                if(shouldPlay)
                {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                startOnLoad = false;
            }
            else if(startOnLoad)
            {
                boolean shouldPlay = false;
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
                {
                    shouldPlay = true;
                }

                if(shouldPlay)
                {
                    playTrack(0);
                }

                startOnLoad = false;
            }
        }
    }

    /**
     * Plays a tapped row and logs a Play analytics event; negative positions, such as a row with
     * no adapter position, are ignored.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        if(position < 0)
        {
            return;
        }

        playTrack(position);

        String action = getEventName();
        String label = getString(R.string.Audio239910_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239910");
    }

    /**
     * Makes the tapped position current, then hands the whole playlist to the service with a play
     * intent for that index. The row's item must exist in the adapter and the service must be
     * bound, otherwise only the current index changes. Nulling trackTitleView makes the next
     * updateControls rewrite the title from the service's now-playing text.
     */
    private void playTrack(int position)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if(adapter != null)
        {
            item = (AudioItem)adapter.getItem(position);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;

            if(!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the playlist, the indicator and
     * the preference. commit writes synchronously, so getRepeatMode reads the new value at once. A
     * null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's, reshuffling on SHUFFLE. It
     * then updates the indicator, stores the mode name under PLAYLIST_MODE and shows the message
     * if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;

            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service playlist is shuffled here only when it does not hold the same tracks,
                // because that list was already shuffled above.
                if(playlist == null || !servicePlaylist.hasSameItems(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The stored name wins, with OFF when none is stored. valueOf throws IllegalArgumentException
     * for a name that is not a RepeatMode constant. The playlist and service fallbacks apply only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPrefs();

        if(prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode with SEQUENTIAL as the default; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();

        if(prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, the playlist's player state and its current index to the
     * activity's private preferences, where refreshPlaylistAdapter reads listIndex back.
     */
    private void savePlaylistPosition()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION means no row is fully visible, for example an empty list, and is stored as the
            // top.
            if(listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if(playlist != null)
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
     * Builds the options menu. The share item is removed or pinned to the action bar with its
     * icon, and the refresh item is removed when no refresh action is needed. A progress request
     * recorded before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuVisible == false)
        {
            menu.removeItem(R.id.share);
        }
        else
        {
            MenuItem menuItem = menu.findItem(R.id.share);

            if(menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // Without a refresh item, refreshMenuItem is null, and show/hideRefreshProgress then only
        // record the flag.
        if(!needRefreshAction)
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }

        // The superclass adds its common items and supplies the return value.
        return super.addCommonMenuItems(inflater, menu);
    }

    /**
     * Ticks the submenu entry that matches each stored mode every time the menu opens. Example: a
     * stored SHUFFLE checks shuffle_mode_on, and a stored ONE_TRACK checks repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem groupItem = menu.findItem(R.id.shuffle_mode);

        if(groupItem != null)
        {
            SubMenu subMenu = groupItem.getSubMenu();

            if(subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();

                int id = R.id.shuffle_mode_on;

                if(mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_off;
                }

                MenuItem menuItem = subMenu.findItem(id);

                if(menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        groupItem = menu.findItem(R.id.repeat_mode);

        if(groupItem != null)
        {
            SubMenu subMenu = groupItem.getSubMenu();

            if(subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                int id = R.id.repeat_mode_off;

                switch(mode)
                {
                case OFF:
                {
                    id = R.id.repeat_mode_off;
                    break;
                }

                case ONE_TRACK:
                {
                    id = R.id.repeat_mode_single;
                    break;
                }

                case ALL_TRACKS:
                {
                    id = R.id.repeat_mode_all;
                    break;
                }
                }

                MenuItem menuItem = subMenu.findItem(id);

                if(menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu choices. Items it reports as handled stop there; the rest, including the
     * shuffle choices and repeat choices made without a playlist, also reach the superclass
     * handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        String message = null;

        switch (item.getItemId())
        {
        case R.id.repeat_mode_off:
        {
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, message);
                handled = true;
            }

            break;
        }

        case R.id.repeat_mode_single:
        {
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }

            break;
        }

        case R.id.repeat_mode_all:
        {
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

            break;
        }

        // handled stays false here, so after the mode change the item is also passed to the
        // superclass.
        case R.id.shuffle_mode_off:
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }

        case R.id.shuffle_mode_on:
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }

        // This entry always answers with the no_current_track toast.
        case R.id.goto_current_track:
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        case R.id.stop:
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            handled = true;
            break;
        }

        // The scroll position is saved before expansion replaces the list, so
        // refreshPlaylistAdapter can restore it.
        case R.id.refresh:
        {
            savePlaylistPosition();
            expandPlaylist();
            String action = getEventName();
            String label = getString(R.string.Audio239910_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio239910");
            Analytics.logEvent("Audio", "Refresh", null);
            handled = true;
            break;
        }

        // Builds share text. It prefers the service's now-playing text, skipping the no_track
        // placeholder and adding the URL for URL items. Without a loaded track it uses the
        // playlist's current item. With neither, it falls back to the listening_to text for
        // lastTrackIndex.
        case R.id.share:
        {
            // Get the message to share

            String listeningText = "";
            AudioItem audioItem = null;

            if(audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();

                if(title != null && title.length() > 0)
                {
                    String noTrackText = getString(R.string.no_track);

                    if(!title.equals(noTrackText))
                    {
                        listeningText = getString(R.string.listening_to, title);
                    }
                }

                audioItem = audioService.getCurrentItem();

                if(audioItem != null && audioItem.isUrl())
                {
                    if(listeningText.length() > 0)
                    {
                        listeningText += " ";
                    }

                    listeningText += audioItem.source;
                }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                audioItem = playlist.getCurrentItem();
                listeningText = buildListeningText(audioItem);
            }

            // With nothing to describe, the share falls back to the listening-to text built from
            // NowPlayingFormatter.
            if(listeningText.length() == 0)
            {
                listeningText = getString(
                    R.string.listening_to,
                    NowPlayingFormatter.getTitle(this, lastTrackIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
            startActivity(shareIntent);
            handled = true;
        }
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * True when the service's playlist is this one by isSamePlaylist, whether it is playing,
     * paused or stopped. Most control and broadcast handling depends on it.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null) &&
            (playlist != null) &&
            (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Fills a row's context menu. Each entry's group id names the action and its item id carries
     * the track index, so onContextItemSelected can decode both. Entries appear only for a valid
     * index and only when their enabling flag allows.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int trackIndex)
    {
        if(playlist != null)
        {
            if(playlist.isValidIndex(trackIndex))
            {
                AudioItem item = playlist.getItem(trackIndex);

                if(item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony, as judged by isPhone.
                if(ringtoneEnabled)
                {
                    if(isPhone())
                    {
                        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if(notificationSoundEnabled)
                {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if(alarmSoundEnabled)
                {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if(shareEnabled)
                {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }

                // Remote files are downloaded to the audio cache (11 then plays it, 12 only
                // downloads), cancelled while queued or downloading (13) and deleted from it once
                // there (19).
                if(item != null && item.isDownloadable() && !item.type.isLiveStream())
                {
                    // When the cache service is not bound, an empty CacheItem stands in, so the
                    // download entries are offered.
                    CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
                    if(cacheItem.saved)
                    {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                    }
                    else if(cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                    {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    else
                    {
                        menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    /**
     * Decodes a context-menu choice: the item id is the track index and the group id selects the
     * action. Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 13 and 19 change the cache,
     * and 14 to 18 control playback. Any other group goes to the superclass, and a handled choice
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int selectedTrackIndex = item.getItemId();

        if(selectedTrackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId())
        {
        // Setting a sound needs write-settings access first and storage access second. Without
        // write-settings access the system screen is opened, and onActivityResult resumes with the
        // storage step.
        case 1:
        {
            if(ringtoneEnabled)
            {
            	if(canWriteSettings())
            	{
		            requestStoragePermission(PERMISSION_REQUEST_CODE_RINGTONE, selectedTrackIndex);
            	}
            	else
            	{
	            	requestSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, selectedTrackIndex);
            	}
            }
            break;
        }

        case 2:
        {
            if(notificationSoundEnabled)
            {
                if(canWriteSettings())
                {
	                requestStoragePermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, selectedTrackIndex);
                }
	            else
                {
	                requestSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, selectedTrackIndex);
                }
            }

            break;
        }

        case 3:
        {
            if(alarmSoundEnabled)
            {
            	if(canWriteSettings())
	            {
		            requestStoragePermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, selectedTrackIndex);
	            }
	            else
	            {
		            requestSettingsPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, selectedTrackIndex);
	            }
            }

            break;
        }

        case 4:
        {
            if(shareEnabled)
            {
                // Get the message to share

                Intent shareIntent = null;

                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(selectedTrackIndex);

                    if(audioItem != null)
                    {
                        String listeningText = buildListeningText(audioItem);

                        if(listeningText.length() == 0)
                        {
                            listeningText = getString(
                                R.string.listening_to,
                                NowPlayingFormatter.getTitle(this, lastTrackIndex));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                    }
                    else
                    {
                        String message = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }

                if(shareIntent != null)
                {
                    startActivity(shareIntent);
                }
            }

            break;
        }

        // Stashes the item and shows dialog 3; onPrepareDialog then starts the fetch that ends in
        // the info dialog.
        case 6:
        {
            if(playlist != null)
            {
                AudioItem trackItem = playlist.getItem(selectedTrackIndex);

                if(trackItem != null)
                {
                    boolean isLive = trackItem.type.isLiveStream();
                    pendingTrackItem = trackItem;
                    showDialog(3);
                }
            }

            break;
        }

        // Download-and-play. The play request is packed into a PendingIntent that carries the
        // track index, playlist id, manager prefix, title and a PendingIntent for reloading the
        // playlist file. The cache service fires it once the download is ready. This only applies
        // to downloadable items that are not live streams.
        case 11:
        {
            if(playlist != null)
            {
                AudioItem trackItem = playlist.getItem(selectedTrackIndex);

                if(trackItem != null && trackItem.isDownloadable())
                {
                    boolean isLive = trackItem.type.isLiveStream();

                    if(!isLive)
                    {
                        // The play intent and the playlist-load intent get separate request codes,
                        // so neither PendingIntent replaces the other. Both are immutable, as
                        // Android 12 and later require a mutability flag.
                        int pendingRequestCode = RequestCodes.next();
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

                        Playlist playlist = this.playlist;
                        final String uri = trackItem.source;
                        final String trackTitle = trackItem.title;

                        Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", selectedTrackIndex);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                        if(playlist != null)
                        {
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239910_PlaylistManager.getActionPrefix());

                        if(trackTitle != null && !trackTitle.isEmpty())
                        {
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", trackTitle);
                        }

                        // Built separately and passed inside the play intent, under its own
                        // request code.
                        Intent playlistLoadIntent = Audio239910_PlaylistManager.createLoadIntent(this, "Audio239910_playlist.json");

                        PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(
                            this, RequestCodes.next(), playlistLoadIntent, flags);

                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, pendingRequestCode, playIntent, flags);

                        if(pendingPlayIntent != null)
                        {
                            if(audioCacheService != null)
                            {
                                // With the cache service bound the request goes straight to it.
                                // Otherwise the same URI and play PendingIntent go in a DOWNLOAD
                                // start intent with AUTOPLAY true.
                                audioCacheService.enqueueDownload(uri, false, true, pendingPlayIntent);
                            }
                            else
                            {
                                Intent cacheServiceIntent = new Intent(
                                    "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", uri);
                                cacheServiceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(cacheServiceIntent);
                            }

                            String action = getEventName();
                            String label = getString(R.string.Audio239910_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239910");
                        }
                        else
                        {
                            String message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            break;
        }

        // Download only: the same two routes as download-and-play, with AUTOPLAY false and no play
        // intent.
        case 12:
        {
            if(playlist != null)
            {
                AudioItem trackItem = playlist.getItem(selectedTrackIndex);

                if(trackItem != null && trackItem.isDownloadable())
                {
                    boolean isLive = trackItem.type.isLiveStream();

                    if(!isLive)
                    {
                        final String uri = trackItem.source;

                        if(audioCacheService != null)
                        {
                            audioCacheService.download(uri);
                        }
                        else
                        {
                            Intent cacheServiceIntent = new Intent(
                                "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", uri);
                            cacheServiceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                    }
                }
            }

            break;
        }

        // Cancelling needs the bound service; nothing is sent when it is unbound.
        case 13:
        {
            if(playlist != null && audioCacheService != null)
            {
                AudioItem trackItem = playlist.getItem(selectedTrackIndex);

                if(trackItem != null)
                {
                    audioCacheService.cancelDownload(trackItem.source);
                }
            }

            break;
        }

        case 14:
        case 15:
        {
            playTrack(selectedTrackIndex);

            String action = getEventName();
            String label = getString(R.string.Audio239910_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio239910");
            break;
        }

        // Pause, stop and rewind act only when this playlist is the service's and the chosen row
        // is its current track.
        case 16:
        {
            if(audioService != null && playlist != null)
            {
                boolean isPlaylistPlaying =
	                playlist.isSamePlaylist(audioService.getPlaylist()) &&
		                playlist.isCurrentIndex(selectedTrackIndex);

                if(isPlaylistPlaying)
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }

	        break;
        }

        case 17:
        {
	        if(audioService != null && playlist != null)
	        {
		        boolean isPlaylistPlaying =
			        playlist.isSamePlaylist(audioService.getPlaylist()) &&
				        playlist.isCurrentIndex(selectedTrackIndex);

		        if(isPlaylistPlaying)
		        {
			        audioService.startPosition = 0;
			        audioService.setResumePlayback(false);
			        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			        startService(stopIntent);
		        }
	        }

	        break;
        }

        // Example: rewinding the playing track seeks to 0 and resets its stored progress.
        // Rewinding any other track only resets the stored progress, which needs the cache
        // service. The rows are redrawn only after one of these changes.
        case 18:
        {
            if(audioService != null && playlist != null)
            {
                boolean isPlaylistPlaying =
	                playlist.isSamePlaylist(audioService.getPlaylist())
	                    && playlist.isCurrentIndex(selectedTrackIndex);

                boolean changed = false;

                if(isPlaylistPlaying)
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    audioService.seekTo(0);
                    changed = true;

                    if(audioCacheService != null)
                    {
                        String uri = playlist.getSource(selectedTrackIndex);
                        audioCacheService.setProgress(uri, 0);
                    }
                }
                else if(audioCacheService != null)
                {
                    String uri = playlist.getSource(selectedTrackIndex);
                    audioCacheService.setProgress(uri, 0);
                    changed = true;
                }

                if(changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            break;
        }

        // Deleting uses the bound service when available, otherwise a DELETE start intent with the
        // track's source.
        case 19:
        {
            if(playlist != null)
            {
                AudioItem trackItem = playlist.getItem(selectedTrackIndex);

                if(trackItem != null)
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.deleteDownload(trackItem.source);
                    }
                    else
                    {
                        Intent cacheServiceIntent = new Intent(
                            "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", trackItem.source);
                        startService(cacheServiceIntent);
                    }
                }
            }

            break;
        }

        default:
        {
            return super.onContextItemSelected(item);
        }
        }

        // Every handled group reports the choice as consumed.
        return true;
    }

    // EXTERNAL STORAGE PERMISSIONS

    private void requestStoragePermission(int type, int trackIndex)
    {
        // Records the request so the asynchronous answer can find it. If storage permission is
        // already granted, the sound is set at once and the record cleared. Otherwise permission
        // is requested with the type as request code, after a rationale dialog when the system
        // advises one.
        pendingPermissionType = type;
        pendingPermissionItem = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
	                new DialogInterface.OnClickListener()
	                {
	                    @Override
	                    public final void onClick(DialogInterface dialog, int which)
	                    {
	                        switch(which)
	                        {
	                        case DialogInterface.BUTTON_POSITIVE:
	                        {
		                        // The request code is the stored type, so
		                        // onRequestPermissionsResult knows which sound to set.
		                        ActivityCompat.requestPermissions(
			                        Audio239910.this,
			                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                        pendingPermissionType);
	                            break;
	                        }

	                        // The negative button also lands here; declining forgets the pending
	                        // track.
	                        default:
	                        {
	                            pendingPermissionType = -1;
	                            pendingPermissionItem = -1;
	                        }
	                        }
	                    }
	                },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(this,
		            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		            pendingPermissionType);
            }
        }
        else
        {
            // Permission granted
            switch(type)
            {
            // Example: type 2 is PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, so the track becomes
            // the notification sound.
            case PERMISSION_REQUEST_CODE_RINGTONE:
            {
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
            {
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case PERMISSION_REQUEST_CODE_ALARM_SOUND:
            {
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

	/**
	 * One listener serves both buttons, and the which argument tells them apart; dismissing the
	 * dialog runs the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * The result is matched to a sound type by request code. grantResults can be empty when the
	 * request was interrupted, which counts as refused. The pending type and track are cleared
	 * afterwards whatever the outcome.
	 */
	@Override
    public void onRequestPermissionsResult(
    	int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
        case PERMISSION_REQUEST_CODE_RINGTONE:
        {
            if(grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                int trackIndex = pendingPermissionItem;
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;
        }

        case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
        {
            if(grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                int trackIndex = pendingPermissionItem;
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
        }

        case PERMISSION_REQUEST_CODE_ALARM_SOUND:
        {
            if(grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                int trackIndex = pendingPermissionItem;
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            break;
        }

        default:
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50. onActivityResult continues from there using the stored type and track.
     */
    private void requestSettingsPermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionItem = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
	        new DialogInterface.OnClickListener()
	        {
	            @Override
	            public final void onClick(DialogInterface dialog, int which)
	            {
                    switch(which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        default:
                        {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    }
	            }
	        },
	        new DialogInterface.OnCancelListener()
	        {
		        @Override
		        public final void onCancel(DialogInterface dialog)
		        {
			        pendingPermissionType = -1;
			        pendingPermissionItem = -1;
		        }
	        }
        );
    }

    /**
     * Before API 23 there is no runtime write-settings check, so access is assumed.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    // Show track info

    void showTrackInfo(final AudioItem item, final StreamMetadata result)
    {
        // The fetch has finished, so its task and item are released before the dialog work is
        // posted to the main thread.
        trackInfoTask = null;
        pendingTrackItem = null;

        if(handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);

                        // With no metadata the dialog shows the item's title alone and no stream
                        // section.
                        if(result == null || result == StreamMetadata.empty())
                        {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        else
                        {
                            final String newline = System.getProperty("line.separator");

                            if(result.getSongTitle().length() > 0)
                            {
                                // Example: item title "Track A" and stream song "Song B" give
                                // "Track A", two line separators, then "Song B".
                                trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                            }

                            StringBuilder shoutcast = new StringBuilder();
                            // A non-zero streamStatus reads as online. The remaining lines report
                            // current and unique listeners, the peak, the maximum and the bitrate,
                            // one per line.
                            shoutcast.append(getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                            shoutcast.append(newline);
                            shoutcast.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                            shoutcast.append(newline);
                            shoutcast.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                            shoutcast.append(newline);
                            shoutcast.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                            shoutcast.append(newline);
                            shoutcast.append(getString(R.string.metadata_bitrate, result.bitrate));
                            trackInfoShoutcast = shoutcast.toString();
                        }

                        // Artist, album and year are blank on this path, so their sections stay
                        // hidden; the description comes from the item.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);

                        // Logged as valid or invalid by comparing the source with lastInvalidHtml.
                        if(isNewTrackHtml(item.source))
                        {
                            Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                        }
                        else
                        {
                            Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                        }
                    }
                }
            );
        }
    }

    /**
     * Blanks the track-info fields before a fetch's result fills them.
     */
    void clearTrackInfo()
    {
        // Empty strings rather than null, so refreshTrackInfoViews hides every optional section
        // until new values arrive.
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
        if(pendingTrackItem != null)
        {
            // Copying the tags onto the item lets buildListeningText include them later.
            pendingTrackItem.artist = trackInfoArtist;
            pendingTrackItem.album = trackInfoAlbum;
            pendingTrackItem.year = trackInfoYear;
        }
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void refreshTrackInfoViews()
    {
    // Does nothing until dialog 2 has inflated trackInfoView and the info is marked as showing.
    if (showingTrackInfo && trackInfoView != null)
    {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (textView != null)
        {
            // An empty title shows the track_has_no_title text instead of a blank line.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            {
                textView.setText(trackInfoTitle);
            }
            else
            {
                textView.setText(getString(R.string.track_has_no_title));
            }
        }

        // Each section's heading, divider and text are shown together, or all set to GONE when the
        // value is empty.
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View view = trackInfoView.findViewById(R.id.artist_line);
        TextView detailText = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
            if (heading != null)
            {
                heading.setVisibility(View.VISIBLE);
            }

            if (view != null)
            {
                view.setVisibility(View.VISIBLE);
            }

            if (detailText != null)
            {
                detailText.setText(trackInfoArtist);
                detailText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (heading != null)
            {
                heading.setVisibility(View.GONE);
            }

            if (view != null)
            {
                view.setVisibility(View.GONE);
            }

            if (detailText != null)
            {
                detailText.setVisibility(View.GONE);
            }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        view = trackInfoView.findViewById(R.id.album_line);
        detailText = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
            if (heading != null)
            {
                heading.setVisibility(View.VISIBLE);
            }

            if (view != null)
            {
                view.setVisibility(View.VISIBLE);
            }

            if (detailText != null)
            {
                detailText.setText(trackInfoAlbum);
                detailText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (heading != null)
            {
                heading.setVisibility(View.GONE);
            }

            if (view != null)
            {
                view.setVisibility(View.GONE);
            }

            if (detailText != null)
            {
                detailText.setVisibility(View.GONE);
            }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        view = trackInfoView.findViewById(R.id.year_line);
        detailText = (TextView) trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
            if (heading != null)
            {
                heading.setVisibility(View.VISIBLE);
            }

            if (view != null)
            {
                view.setVisibility(View.VISIBLE);
            }

            if (detailText != null)
            {
                detailText.setText(trackInfoYear);
                detailText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (heading != null)
            {
                heading.setVisibility(View.GONE);
            }

            if (view != null)
            {
                view.setVisibility(View.GONE);
            }

            if (detailText != null)
            {
                detailText.setVisibility(View.GONE);
            }
        }

     heading = trackInfoView.findViewById(R.id.shoutcast_heading);
     view = trackInfoView.findViewById(R.id.shoutcast_line);
     detailText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

     if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
     {
      if (heading != null)
      {
       heading.setVisibility(View.VISIBLE);
      }

      if (view != null)
      {
       view.setVisibility(View.VISIBLE);
      }

      if (detailText != null)
      {
       detailText.setText(trackInfoShoutcast);
       detailText.setVisibility(View.VISIBLE);
      }
     }
     else
     {
      if (heading != null)
      {
       heading.setVisibility(View.GONE);
      }

      if (view != null)
      {
       view.setVisibility(View.GONE);
      }

      if (detailText != null)
      {
       detailText.setVisibility(View.GONE);
      }
     }

        heading = trackInfoView.findViewById(R.id.description_heading);
        view = trackInfoView.findViewById(R.id.description_line);
        detailText = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
            if (heading != null)
            {
                heading.setVisibility(View.VISIBLE);
            }

            if (view != null)
            {
                view.setVisibility(View.VISIBLE);
            }

            if (detailText != null)
            {
                detailText.setText(trackInfoDescription);
                detailText.setVisibility(View.VISIBLE);
                // Restore the saved scroll position
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                // Posted so the scroll runs after the new text is laid out; scrolling earlier
                // would be clamped to the old content height.
                if(scrollView != null)
                {
                    scrollView.post(new Runnable()
              {
                  @Override
                  public final void run()
                  {
                      scrollView.scrollTo(0, trackInfoScrollY);
                  }
              }
                    );
                }
            }
        }
        else
        {
            if (heading != null)
            {
                heading.setVisibility(View.GONE);
            }

            if (view != null)
            {
                view.setVisibility(View.GONE);
            }

            if (detailText != null)
            {
                detailText.setVisibility(View.GONE);
            }
        }
    }
    }

    /**
     * True for any non-null source other than the last recorded invalid one. Example: with
     * lastInvalidHtml "x", source "y" is new and "x" is not; a null source is never new.
     */
    private boolean isNewTrackHtml(String uri)
    {
        return uri != null && !uri.equals(lastInvalidHtml);
    }

    // DIALOG CREATION

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 is the track-info AlertDialog; its view is inflated anew on each creation and
        // kept in trackInfoView. Dialog 3 is an indeterminate progress dialog whose cancel
        // listener stops the fetch and removes the dialog. Removing it means the next
        // showDialog(3) builds a fresh one and runs onPrepareDialog again.
        Dialog dialog = null;

        switch (id)
        {
            case (2):
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(DialogInterface dialogInterface, int i)
                              {
                                  // Closing the dialog either way clears the flag, so later
                                  // refreshes and saved state no longer treat it as open.
                                  showingTrackInfo = false;
                              }
                          }
                );

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(DialogInterface dialogInterface)
                              {
                                  showingTrackInfo = false;
                              }
                          }
                );

                dialog = builder.create();
                break;
            }

            case (3):
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                                                   {
                                                       @Override
                                                       public final void onCancel(DialogInterface dialogInterface)
                                                       {
                                                           if (trackInfoTask != null)
                                                           {
                                                               trackInfoTask.cancel(true);
                                                               trackInfoTask = null;
                                                               pendingTrackItem = null;
                                                               removeDialog(3);
                                                           }
                                                       }
                                                   }
                );

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    // DIALOG INITIALIZATION

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        // Managed dialogs pass through here on every show. Dialog 2 refreshes its views from the
        // fields. Dialog 3 starts a fetch for pendingTrackItem: a network metadata fetch for new
        // live streams, an asset or file info task for other tracks, or empty metadata for a
        // stream known to be invalid. With no pending item an error runnable is posted and logged.
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            refreshTrackInfoViews();
        }
        else if (id == 3)
        {
            AudioItem trackItem = pendingTrackItem;

            if (trackItem != null)
            {
	            if(trackItem.type.isLiveStream())
	            {
		            if(isNewTrackHtml(trackItem.source))
		            {
			            pendingTrackItem = trackItem;
			            final AudioItem thisItem = trackItem;

			            final MetadataFetchTask.ResultListener listener = new Audio239910_TrackInfoResultListener(this, thisItem);

			            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
			            trackInfoTask = metadataFetchTask;
			            metadataFetchTask.execute(thisItem.source);
		            }
		            else
		            {
			            showTrackInfo(trackItem, StreamMetadata.empty());
		            }
	            }
	            else
	            {
		            pendingTrackItem = trackItem;
		            final AudioItem thisItem = trackItem;

		            final MetadataCallback listener = new Audio239910_TrackInfoMetadataCallback(this, thisItem);

		            if(trackItem.isAsset())
		            {
			            AssetInfoTask task = new AssetInfoTask(listener);
			            trackInfoTask = task;

			            try
			            {
				            String filename = thisItem.source;
				            String folder = playlist != null ? playlist.folder : null;

				            // Example: folder "audio" and source "a.mp3" open the asset
				            // "audio/a.mp3"; a null or empty folder uses the source alone.
				            if(folder != null && !"".equals(folder))
				            {
					            filename = folder + "/" + filename;
				            }

				            task.execute(getAssets().openFd(filename));
			            }
			            catch(IOException e)
			            {
				            // A missing asset still ends in the info dialog, showing what the item
				            // itself says.
				            e.printStackTrace();

				            if(handler != null)
				            {
				                handler.post(new Audio239910_TrackInfoFallbackRunnable(this, thisItem));
				            }
			            }
		            }
		            else
		            {
			            FileInfoTask task = new FileInfoTask(listener);
			            trackInfoTask = task;
			            task.execute(thisItem.source);
		            }
	            }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Audio239910_UnableToGetTrackInfoRunnable(this));
                }

                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    // Returning from the system write-settings screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write-settings screen opened by requestSettingsPermission. If access is
        // now granted, the storage step resumes with the stored type and track, otherwise the
        // request is forgotten.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingPermissionType != -1 && pendingPermissionItem != -1)
                {
                    requestStoragePermission(pendingPermissionType, pendingPermissionItem);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Whether the device has telephony

    private boolean isPhone()
    {
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules telephony out.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound by handing the item, playlist folder
     * and RingtoneManager type to SetRingtoneService. It requires mounted external storage, a
     * playlist, a valid index and a track that is not a live stream, and a ringtone also requires
     * telephony. Each failure shows its own toast.
     */
    private void setAsSound(int index, int type)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if(playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)
                            ),
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if(!isPhone() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name for the three RingtoneManager types this class uses and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int type)
    {
        switch(type)
        {
        case RingtoneManager.TYPE_RINGTONE:
        {
            return getString(R.string.ringtone);
        }

        case RingtoneManager.TYPE_NOTIFICATION:
        {
            return getString(R.string.notification_sound);
        }

        case RingtoneManager.TYPE_ALARM:
        {
            return getString(R.string.alarm_sound);
        }

        default:
        {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        }
    }

    // Builds the "listening to" text from the title, album, artist, year and URI of an item
    private String buildListeningText(AudioItem audioItem)
    {
        String listeningText = "";

        if(audioItem != null)
        {
            boolean showsAlbum = false;
            boolean showsArtist = false;
            boolean showsYear = false;
            String title = audioItem.title;

            if(title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                if(album != null && album.length() > 0)
                {
                    showsAlbum = true;
                }

                if(artist != null && artist.length() > 0)
                {
                    showsArtist = true;
                }

                if(year != null && year.length() > 0)
                {
                    showsYear = true;
                }

                // Example: title "T", album "A", no artist and year "Y" gives "T (A, Y)". Artist
                // "R" with year "Y" gives "T (R, Y)". With no tags the title stays "T".
                if(showsAlbum || showsArtist || showsYear)
                {
                    StringBuilder listeningBuilder = new StringBuilder();
                    listeningBuilder.append(title);
                    listeningBuilder.append(" (");

                    if(showsAlbum)
                    {
                        listeningBuilder.append(album);

                        if(showsArtist)
                        {
                            listeningBuilder.append(", ");
                            listeningBuilder.append(artist);
                        }

                        if(showsYear)
                        {
                            listeningBuilder.append(", ");
                            listeningBuilder.append(year);
                        }
                    }
                    else if(showsArtist)
                    {
                        listeningBuilder.append(artist);

                        if(showsYear)
                        {
                            listeningBuilder.append(", ");
                            listeningBuilder.append(year);
                        }
                    }
                    else if(showsYear)
                    {
                        listeningBuilder.append(year);
                    }

                    listeningBuilder.append(")");
                    title = listeningBuilder.toString();
                }

                // URL items have their address appended after a space, so the shared text links to
                // the stream.
                if(audioItem.isUrl())
                {
                    if(title.length() > 0)
                    {
                        title += " ";
                    }

                    listeningText = title + audioItem.source;
                }
                else
                {
                    listeningText = title;
                }
            }
            else
            {
                // With no title the source alone is used; with neither, the result is "".
                String uri = audioItem.source;

                if(uri != null && uri.length() > 0)
                {
                    listeningText = audioItem.source;
                }
            }
        }

        return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
    }

    // Button listeners

    @Override
    public void onClick(View view)
    {
        // Routes clicks by view id to the transport and mode controls; a null view is ignored.
        if(view == null)
        {
            return;
        }

        switch(view.getId())
        {

        // Main controls

        case R.id.play:
        {
            // Gives the service this playlist and plays the current index, or 0 without a
            // playlist. The tap does nothing before the service connects.
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                String action = getEventName();
                String label = getString(R.string.Audio239910_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239910");
            }
            break;
        }

        case R.id.pause:
        {
            if(audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;
        }

        case R.id.stop:
        {
            if(audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        }

        // If the service is on this playlist it steps back itself; otherwise only the highlighted
        // track moves and the rows redraw, without playing.
        case R.id.prev:
        {
            if(isPlaylistPlaying())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            break;
        }

        case R.id.next:
        {
            if(isPlaylistPlaying())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }

            break;
        }

        // Playlist controls

        case R.id.indicator_shuffle:
        {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            Playlist.ShuffleMode mode = getShuffleMode();

            if(mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            break;
        }

        case R.id.indicator_repeat:
        {
            Playlist.RepeatMode mode = getRepeatMode();

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at each
            // step.
            switch(mode)
            {
            case OFF:
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            }

            case ONE_TRACK:
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            }

            case ALL_TRACKS:
            {
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
            }

            break;
        }
        }
    }

    @Override
    protected final String getActivityType()
    {
        // Type label reported to the base activity.
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    // BEGIN EVENT LISTENERS CLASSES

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles manager results. On load or expansion it adopts the manager's playlist with the
         * saved modes, keeps the service's current track selected and refreshes the list. A load
         * also saves the list and resumes the paused blink, and an expansion hides the refresh
         * progress. A failed load starts an expansion, and an expansion error hides the progress.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if("com.dalvitix.dev18.hebrewaudiobible.Audio239910.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the field is replaced, so the comparison uses the old list; a
                // service with no playlist counts as ours.
                boolean playlistPlaying =
                    (audioService != null) &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // This local shadows the field; Audio239910.this.playlist names the field.
                Playlist playlist = Audio239910_PlaylistManager.getPlaylist();

                if(playlist != null)
                {
                    Audio239910.this.playlist = playlist;
                    Audio239910.this.playlist.repeatMode = repeatMode;
                    Audio239910.this.playlist.shuffleMode = shuffleMode;
                    updatePlaylistFromManager(Audio239910.this.playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();

                    if(playlistPlaying)
                    {
                        if(audioService != null)
                        {
                            audioService.setPlaylist(Audio239910.this.playlist);
                            audioService.startPosition = 0;
                        }
                    }

                    updateControls();

                    if(audioService != null && isPlaylistPlaying())
                    {
                        if(audioService.getPlayerState() == AudioService.PlaybackState.Paused)
                        {
                            if(blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if("com.dalvitix.dev18.hebrewaudiobible.Audio239910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if("com.dalvitix.dev18.hebrewaudiobible.Audio239910.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistPlaying =
                    (audioService != null) &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio239910_PlaylistManager.getPlaylist();

                if(playlist != null)
                {
                    Audio239910.this.playlist = playlist;
                    Audio239910.this.playlist.repeatMode = repeatMode;
                    Audio239910.this.playlist.shuffleMode = shuffleMode;
                    updatePlaylistFromManager(Audio239910.this.playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if(playlistPlaying)
                    {
                        if(audioService != null)
                        {
                            audioService.setPlaylist(Audio239910.this.playlist);
                            audioService.startPosition = 0;
                        }
                    }
                }

                hideRefreshProgress();
            }
            else if(!"com.dalvitix.dev18.hebrewaudiobible.Audio239910.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.dalvitix.dev18.hebrewaudiobible.Audio239910.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String type = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");

                if(type != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus errorType = PlaylistStatus.valueOf(type);

                    switch(errorType)
                    {
                    case ERROR_SAVING:
                    {
                        break;
                    }

                    case ERROR_LOADING:
                    {
                        break;
                    }

	                case ERROR_EXPANDING:
	                {
		                hideRefreshProgress();
		                break;
	                }
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from service broadcasts, ignoring each one while the service is on some
     * other playlist. State changes set the buttons, seek bar, times, blink and title and then
     * redraw the rows. Position, now-playing text and error broadcasts update their own views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if(!isPlaylistPlaying())
            {
                return;
            }

            if("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                int player = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch(playbackState)
                {
                // Playing also calls updateControls, which restarts the one-second progress
                // updater.
                case Playing:
                {
                    updateControls();
                    updatePlayPauseButtons(true);
                    startBlinking();

                    break;
                }

                case Preparing:
                {
                    if(audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    startBlinking();

                    if(seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");

                    break;
                }

                // Paused starts the blink on the current-time label; the other states call
                // startBlinking, which stops it.
                case Paused:
                {
                    updatePlayPauseButtons(false);

                    if(blinker != null)
                    {
                        blinker.start();
                    }

                    break;
                }

                // Stopped resets the bar and time, then blanks the title unless it already shows
                // no_track.
                case Stopped:
                {
                    if(seekBar == null)
                    {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if(seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");

                    updatePlayPauseButtons(false);
                    startBlinking();

                    if(statusText != null)
                    {
                        String noTrack = getString(R.string.no_track);

                        if(!statusText.equals(noTrack))
                        {
                            setTrackTitle("");
                        }
                    }

                    break;
                }
                }

                // Rows are redrawn after every state change so their per-track indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int audioPos = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(audioPos);
                    setCurrentTime(TimeFormatter.format(audioPos));
                }
            }
            else if("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the player is stopped, new text is blanked
                // unless the title currently shows the no_track placeholder.
                if(nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if(audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped)
	                {
	                    if(statusText != null)
	                    {
							String noTrack = getString(R.string.no_track);

		                    if(!statusText.equals(noTrack))
		                    {
			                    nowPlaying = "";
		                    }
		                }
	                }
                }

                setTrackTitle(nowPlaying);
            }
            else if(!"com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)
                && "com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");

                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Any cache broadcast (status change, download, delete or load) redraws every row, since rows
     * show each track's cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(recyclerView != null && recyclerView.getAdapter() != null)
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for the set-ringtone service's result and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if(!"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // END EVENT LISTENER CLASSES
    // BEGIN HELPER METHODS

    private void showRefreshProgress()
    {
        // Expands the refresh item's action view when the menu has one. Otherwise it records the
        // request, and onCreateOptionsMenu shows the progress once the item exists.
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }

        startProgressWhenReady = true;
    }

    private void hideRefreshProgress()
    {
        // Collapses the refresh item and clears any recorded request, so a later menu build does
        // not show progress.
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Has two outcomes. With our playlist in the service, the seek bar is enabled and filled from
     * the service's duration and position, the times and title are set, the one-second updater
     * runs while playing, and a fresh listener is attached. Otherwise the bar is disabled and
     * everything resets to "0:00" and no_track.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null)
        {
            if(audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when the view was not looked up yet, nothing was
                    // shown, or the placeholder is showing, so an error or status text stays until
                    // something replaces it.
                    if(trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int audioPos = audioService.getCurrentPosition();

                    if(audioPos != -1)
                    {
                        seekBar.setProgress(audioPos);
                        setCurrentTime(TimeFormatter.format(audioPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if(duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags matter. The service seeks only when it holds this
                        // playlist, but the label follows the drag either way.
                        if(fromUser && audioService != null)
                        {
                            if(isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if(adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist. maxAgeMillis is passed as
     * MAX_AGE_MILLISECS, and the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadBroadcastIntent = new Intent(
            "com.dalvitix.dev18.hebrewaudiobible.Audio239910.PlaylistManager.action.LOAD",
            null,
            this,
            Audio239910_PlaylistManager.class);

        loadBroadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239910_playlist.json");
        loadBroadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadBroadcastIntent);
    }

    /**
     * The playlist is handed to the manager before the SAVE intent is started, so the service
     * writes the current object.
     */
    private void savePlaylist()
    {
        Intent saveBroadcastIntent = new Intent(
            "com.dalvitix.dev18.hebrewaudiobible.Audio239910.PlaylistManager.action.SAVE",
            null,
            this,
            Audio239910_PlaylistManager.class);

        saveBroadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239910_playlist.json");

	    Audio239910_PlaylistManager.setPlaylist(playlist);

        startService(saveBroadcastIntent);
    }

    /**
     * Gives the service the manager's playlist while keeping the service's current track selected.
     * If the service already holds a different playlist, it returns early and changes nothing.
     */
    private void updatePlaylistFromManager(Playlist fromManager)
    {
        if(audioService != null && fromManager != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null)
            {
                Playlist.validate();

                if(!servicePlaylist.isIdenticalTo(playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(fromManager))
                    {
                        return;
                    }

                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();

                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if(currentItem != null)
                        {
                            index = fromManager.indexOf(currentItem);

                            if(index == -1)
                            {
                                index = fromManager.indexOfSource(currentItem.source);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if(fromManager.isValidIndex(index))
                    {
                        fromManager.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state so the rows show it correctly.
                fromManager.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(fromManager);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when enabled is true and our
     * playlist is in the service; missing buttons are looked up first.
     */
    private void updatePlayPauseButtons(boolean enabled)
    {
        boolean showPauseButton = enabled;

        if(!enabled || !isPlaylistPlaying())
        {
            showPauseButton = false;
        }

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(!showPauseButton)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(!showPauseButton)
            {
                pauseButton.setVisibility(View.GONE);
            }
            else
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * SHUFFLE tints the indicator with the primary colour. SEQUENTIAL and any other mode reset the
     * icon and use the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleControl = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(shuffleControl != null)
        {
            switch (mode)
            {
            case SEQUENTIAL:
            {
                shuffleControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleControl.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case SHUFFLE:
            {
                shuffleControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default:
            {
                shuffleControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleControl.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted with the primary
     * colour, and OFF or any other mode with the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if(repeatIcon != null)
        {
            switch (mode)
            {
            case OFF:
            {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ONE_TRACK:
            {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ALL_TRACKS:
            {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                repeatIcon.setColorFilter(color);
                repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default:
            {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * Ignores null or empty messages. The one Toast is created on first use and reused after that.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up on first use, and again after it was not found; text is dropped while no
     * view exists.
     */
    private void setTotalTime(String totalTime)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String trackTitle)
    {
	    // statusText is updated even when the view is missing, so saved state and the no_track
	    // checks still see the latest title.
	    statusText = trackTitle;

	    if(trackTitleView == null)
	    {
	        trackTitleView = (TextView)findViewById(R.id.track_title);
	    }

	    if(trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
    }

	private void startBlinking()
	{
		// Stops the blink and leaves the current time visible, once the time view has been
		// looked up.
		if(blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    /**
     * True when the cache service is bound and the cached file for this path exists on disk; a
     * null or empty path is never cached.
     */
    private static boolean isCachedFile(Audio239910 activity, String path)
    {
        return activity.audioCacheService != null && path != null && path.length() > 0
            && new File(activity.audioCacheService.getPath(path)).exists();
    }

	/**
	 * Background pass that reconciles each playlist track's cache entry with the files on disk
	 * and, when the service is bound, with what is playing. doInBackground returns whether
	 * anything changed as a Boolean, and onPostExecute redraws the rows only when it did and the
	 * task was not cancelled. It reads through its activity field, so that field must be set
	 * before execute.
	 */
	final class CacheSyncTask extends AsyncTask
    {
        Audio239910 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;

	        if(activity.playlist != null && activity.audioCacheService != null)
	        {
	            boolean cacheEnabled = CacheSettings.isEnabled();
		        boolean autodownloadEnabled = CacheSettings.isAutoDownloadEnabled();
	            int trackCount = activity.playlist.size();

	            if(activity.audioService != null)
                {
                    // Only when this playlist is the service's is the service's current item used
                    // as the target; otherwise the empty item matches no track.
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = AudioItem.empty();

                    if(playlistPlaying)
                    {
                        currentTrack = activity.audioService.getCurrentItem();
                    }

                    for(int i = 0; i < trackCount; i++)
                    {
                        if(isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null)
                        {
                        	final String uri = item.source;
                            boolean targetTrack = item.isSameItem(currentTrack);

                            // Only entries the cache service has loaded are reconciled; others are
                            // skipped.
                            if(activity.audioCacheService.isLoaded(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Example: an entry marked saved whose file is gone is marked
                                // unsaved. A DOWNLOADED entry becomes saved if its file exists,
                                // otherwise READY.
                                if(cacheItem.saved)
                                {
                                	boolean exists = false;

                                	if(cacheEnabled)
                                	{
                                		exists = Audio239910.isCachedFile(activity, uri);
                                	}

                                    if(!exists)
                                    {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                	boolean exists = false;

                                	if(cacheEnabled)
                                	{
                                		exists = Audio239910.isCachedFile(activity, uri);
                                	}

                                    if(exists)
                                    {
                                        activity.audioCacheService.setSaved(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A queued entry starts downloading when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if(autodownloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                	if(item.isDownloadable() && !item.type.isLiveStream())
                                	{
		                                activity.audioCacheService.download(item.source);
	                                }
                                }
                                else
                                {
                                    // A PLAYING or STREAMING mark on any track other than the one
                                    // now playing from this list is reset to STOPPED.
                                    if(state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                    {
                                        if(!playlistPlaying || !targetTrack)
                                        {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if(playlistPlaying && targetTrack)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(
                                        	uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(
                                        	uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(
	                                    uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run, since no track can be
                    // current.
                    for(int i = 0; i < trackCount; i++)
                    {
                        if(isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if(item == null)
                        {
                        	continue;
                        }

                        String uri = item.source;

                        if(activity.audioCacheService.isLoaded(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if(cacheItem.saved)
                            {
                                boolean exists = false;

                                if(cacheEnabled)
                                {
                                    exists = Audio239910.isCachedFile(
	                                    activity, uri);
                                }

                                if(!exists)
                                {
                                    activity.audioCacheService.setSaved(uri, false);
                                    changed = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists = false;

                                if(cacheEnabled)
                                {
                                    exists = Audio239910.isCachedFile(
	                                    activity, uri);
                                }

                                if(exists)
                                {
                                    activity.audioCacheService.setSaved(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The Boolean travels to onPostExecute, which unboxes it to decide whether to redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object resultObject)
        {
	        Boolean result = (Boolean)resultObject;

            // A cancelled task, for example one cancelled in onStop, never touches the rows.
            if(isCancelled())
            {
                return;
            }

            if(result)
            {
                if(activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
